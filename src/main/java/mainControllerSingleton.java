/**
 * Holds the main controller in one lazily created instance so classes such as ResizeImage can
 * reach its data model; setMainControllerInstance must run before any getMainControllerInstance
 * call, which otherwise returns null.
 */
public class mainControllerSingleton {

    private static mainControllerSingleton instance;
    private mainController mainControllerInstance;

    private mainControllerSingleton() {
        // Private constructor to prevent instantiation
    }

    public static mainControllerSingleton getInstance() {
        if (instance == null) {
            instance = new mainControllerSingleton();
        }
        return instance;
    }

    public mainController getMainControllerInstance() {
        return mainControllerInstance;
    }

    public void setMainControllerInstance(mainController mainControllerInstance) {
        this.mainControllerInstance = mainControllerInstance;
    }
}
