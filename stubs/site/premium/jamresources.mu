lib/core.jar
skat:skat/skat.jar
doko:doko/doko.jar
*
lib/core.jar:lang/%/strings.txt
skat/skat.jar:skat/cards/*
skat/cards/clubs.png:skat/cards/big/ace.png
doko/doko.jar:doko/music/**;doko/sounds/shuffle.wav
