import java.util.List;
import java.util.Optional;

import javafx.event.Event;
import javafx.event.EventType;

/*
    Almost exactly like DataUpdateEvent, but for keeping track of bounding box idx for sorting.
 */
public class DataUpdateEventBBoxes extends Event {
    /**
     * This is its own type under Event.ANY, so handlers for DATA_UPDATE or DATA_UPDATE_O do not
     * receive it.
     */
    public static final EventType<DataUpdateEventBBoxes> DATA_UPDATE_BBOXES = new EventType<>(Event.ANY, "DATA_UPDATE_BBOXES");
    private final Optional<List<Integer>> newDataBboxOrder;

    /**
     * The order list is stored as given, not copied.
     */
    public DataUpdateEventBBoxes(Optional<List<Integer>> newDataBboxOrder) {
        super(DATA_UPDATE_BBOXES);
        this.newDataBboxOrder = newDataBboxOrder;
    }

    public Optional<List<Integer>> getNewDataBboxOrder() {
        return newDataBboxOrder;
    }
}
