execute.bat
