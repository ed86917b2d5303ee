/*
 * Keeps one shared map from string keys to JavaFX image views, so a view registered under a key
 * can be fetched elsewhere.
 */
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.ImageView;

public class SharedContext {
    private static final SharedContext instance = new SharedContext();
    private Map<String, ImageView> imageViewMap = new HashMap<>();

    private SharedContext() {}

    public static SharedContext getInstance() {
        return instance;
    }

    public void setImageView(String key, ImageView imageView) {
        // Reusing a key replaces the earlier view.
        imageViewMap.put(key, imageView);
    }

    public ImageView getImageView(String key) {
        // Returns null for an unregistered key.
        return imageViewMap.get(key);
    }
}
