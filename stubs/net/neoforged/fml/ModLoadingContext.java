package net.neoforged.fml;

/**
 * Stand-in for FML's ModLoadingContext: the container of the mod being constructed.
 */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        activeContainer = container;
    }
}
