/*
 * Carries a set of optional setting changes, one Optional per setting plus an optional file. Its
 * event type is chosen once in the constructor: DATA_UPDATE when none of the fifteen
 * output-related values is present, DATA_UPDATE_O otherwise. The getters return the Optionals
 * exactly as passed.
 */
import java.io.File;
import java.util.Optional;

import javafx.event.Event;
import javafx.event.EventType;

public class DataUpdateEvent extends Event {
    /**
     * Both types sit directly under Event.ANY, so a handler registered for one does not receive
     * the other, while an Event.ANY handler receives both.
     */
    public static final EventType<DataUpdateEvent> DATA_UPDATE = new EventType<>(Event.ANY, "DATA_UPDATE");
    public static final EventType<DataUpdateEvent> DATA_UPDATE_O = new EventType<>(Event.ANY, "DATA_UPDATE_O");
    /**
     * Fields whose names have no O after newData play no part in choosing the event type.
     */
    private final Optional<File> newDataFile;
    private final Optional<String> newDataDDTgl;
    private final Optional<String> newDataBGTgl;
    private final Optional<String> newDataPThresh;
    private final Optional<String> newDataPRotI;
    private final Optional<String> newDataPRotF;
    private final Optional<String> newDataPPad;
    private final Optional<String> newDataDThresh;
    private final Optional<String> newDataDTol;
    private final Optional<String> newDataDMin;
    private final Optional<String> newDataDMax;
    /**
     * The fifteen fields from here to the end of the list are the ones tested to choose
     * DATA_UPDATE_O.
     */
    private final Optional<Boolean> newDataOCoreName;
    private final Optional<Boolean> newDataOinclPrefix;
    private final Optional<Boolean> newDataOinclCore;
    private final Optional<Boolean> newDataOinclSuffix;
    private final Optional<String> newDataOPrefix;
    private final Optional<String> newDataOCore;
    private final Optional<String> newDataOSuffix;
    private final Optional<String> newDataOSep1;
    private final Optional<String> newDataOSep2;
    private final Optional<String> newDataOFileFormat;
    private final Optional<String> newDataOResizeOpt;
    private final Optional<String> newDataOResizeSize;
    private final Optional<Boolean> newDataOOverwrite;
    private final Optional<Boolean> newDataOOutput;
    private final Optional<String> newDataOOutputLoc;

    /**
     * Every one of the fifteen output-related arguments must be a non-null Optional, since
     * isPresent is called on each; the other eleven are stored unchecked.
     */
    public DataUpdateEvent(Optional<File> newDataFile, Optional<String> newDataDDTgl,
                           Optional<String> newDataBGTgl, Optional<String> newDataPThresh,
                           Optional<String> newDataPRotI, Optional<String> newDataPRotF,
                           Optional<String> newDataPPad, Optional<String> newDataDThresh,
                           Optional<String> newDataDTol, Optional<String> newDataDMin,
                           Optional<String> newDataDMax, Optional<Boolean> newDataOCoreName,
                           Optional<Boolean> newDataOinclPrefix, Optional<Boolean> newDataOinclCore,
                           Optional<Boolean> newDataOinclSuffix, Optional<String> newDataOPrefix,
                           Optional<String> newDataOCore, Optional<String> newDataOSuffix,
                           Optional<String> newDataOSep1, Optional<String> newDataOSep2,
                           Optional<String> newDataOFileFormat, Optional<String> newDataOResizeOpt,
                           Optional<String> newDataOResizeSize, Optional<Boolean> newDataOOverwrite,
                           Optional<Boolean> newDataOOutput, Optional<String> newDataOOutputLoc) {
        // Example: only newDataPThresh present gives DATA_UPDATE; newDataOSep1 present as well
        // gives DATA_UPDATE_O, because any single present output value switches the type.
        super(
                !newDataOOverwrite.isPresent() && !newDataOOutput.isPresent() &&
                        !newDataOOutputLoc.isPresent() && !newDataOCoreName.isPresent() &&
                        !newDataOinclPrefix.isPresent() && !newDataOinclCore.isPresent() &&
                        !newDataOinclSuffix.isPresent() && !newDataOPrefix.isPresent() &&
                        !newDataOCore.isPresent() && !newDataOSuffix.isPresent() &&
                        !newDataOSep1.isPresent() && !newDataOSep2.isPresent() &&
                        !newDataOFileFormat.isPresent() && !newDataOResizeOpt.isPresent() &&
                        !newDataOResizeSize.isPresent() ?  DATA_UPDATE : DATA_UPDATE_O
        );
        // Values are stored as given, with no check on their content or on one another.
        this.newDataFile = newDataFile;
        this.newDataDDTgl = newDataDDTgl;
        this.newDataBGTgl = newDataBGTgl;
        this.newDataPThresh = newDataPThresh;
        this.newDataPRotI = newDataPRotI;
        this.newDataPRotF = newDataPRotF;
        this.newDataPPad = newDataPPad;
        this.newDataDThresh = newDataDThresh;
        this.newDataDTol = newDataDTol;
        this.newDataDMin = newDataDMin;
        this.newDataDMax = newDataDMax;
        this.newDataOCoreName = newDataOCoreName;
        this.newDataOinclPrefix = newDataOinclPrefix;
        this.newDataOinclCore = newDataOinclCore;
        this.newDataOinclSuffix = newDataOinclSuffix;
        this.newDataOPrefix = newDataOPrefix;
        this.newDataOCore = newDataOCore;
        this.newDataOSuffix = newDataOSuffix;
        this.newDataOSep1 = newDataOSep1;
        this.newDataOSep2 = newDataOSep2;
        this.newDataOFileFormat = newDataOFileFormat;
        this.newDataOResizeOpt = newDataOResizeOpt;
        this.newDataOResizeSize = newDataOResizeSize;
        this.newDataOOverwrite = newDataOOverwrite;
        this.newDataOOutput = newDataOOutput;
        this.newDataOOutputLoc = newDataOOutputLoc;
    }

    /**
     * Returned as given; an empty Optional here means the sender passed none.
     */
    public Optional<File> getNewDataFile() {
        return newDataFile;
    }

    public Optional<String> getNewDataDDTgl() {
        return newDataDDTgl;
    }

    public Optional<String> getNewDataBGTgl() {
        return newDataBGTgl;
    }

    public Optional<String> getNewDataPThresh() {
        return newDataPThresh;
    }

    public Optional<String> getNewDataPRotI() {
        return newDataPRotI;
    }

    public Optional<String> getNewDataPRotF() {
        return newDataPRotF;
    }

    public Optional<String> getNewDataPPad() {
        return newDataPPad;
    }

    public Optional<String> getNewDataDThresh() {
        return newDataDThresh;
    }

    public Optional<String> getNewDataDTol() {
        return newDataDTol;
    }

    public Optional<String> getNewDataDMin() {
        return newDataDMin;
    }

    public Optional<String> getNewDataDMax() {
        return newDataDMax;
    }

    /**
     * Boolean values from here on, like the string ones, count toward choosing DATA_UPDATE_O.
     */
    public Optional<Boolean> getNewDataOCoreName() {
        return newDataOCoreName;
    }

    public Optional<Boolean> getNewDataOinclPrefix() {
        return newDataOinclPrefix;
    }

    public Optional<Boolean> getNewDataOinclCore() {
        return newDataOinclCore;
    }

    public Optional<Boolean> getNewDataOinclSuffix() {
        return newDataOinclSuffix;
    }

    public Optional<String> getNewDataOPrefix() {
        return newDataOPrefix;
    }

    public Optional<String> getNewDataOCore() {
        return newDataOCore;
    }

    public Optional<String> getNewDataOSuffix() {
        return newDataOSuffix;
    }

    public Optional<String> getNewDataOSep1() {
        return newDataOSep1;
    }
    public Optional<String> getNewDataOSep2() {
        return newDataOSep2;
    }
    public Optional<String> getNewDataOFileFormat() {
        return newDataOFileFormat;
    }

    public Optional<String> getNewDataOResizeOpt() {
        return newDataOResizeOpt;
    }

    public Optional<String> getNewDataOResizeSize() {
        return newDataOResizeSize;
    }

    public Optional<Boolean> getNewDataOOverwrite() {
        return newDataOOverwrite;
    }

    public Optional<Boolean> getNewDataOOutput() {
        return newDataOOutput;
    }

    public Optional<String> getNewDataOOutputLoc() {
        return newDataOOutputLoc;
    }
}
