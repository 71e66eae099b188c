package unnamed;

/**
 * The host program's loader, which it hands to PremiumFilesManager.loader. Nothing here calls it.
 */
public interface Loader {
}
