/*
 * State entry of the event configuration whose value holds a state number as text. Whenever a
 * value is set, the label is derived by matching that number against the EvEvent state constants.
 * The value constructor, the copy constructor and setValue all derive the label. The copy
 * constructor then overwrites it with the source item's label, and the map constructor keeps
 * whatever label the map holds.
 */
package com.alnomex.evgenie.config;

import com.alnomex.evgenie.model.EvEvent;

import java.io.Serializable;
import java.util.Map;

public class ConfigEventState extends ConfigItem implements Serializable {
    final static String TAG = "state";

    public ConfigEventState() {
    }

    public ConfigEventState(String value, int color) {
        super(value, color);
        // super(value, color) has already run the overridden setValue, so the label has been
        // derived once before this call.
        setLabel();
    }

    @Override
    public void setValue(String value) {
        // This override also runs from inside ConfigItem's constructors that call setValue. That
        // works because this class keeps no fields of its own.
        super.setValue(value);
        setLabel();
    }

    /**
     * Parses the value as an int and stores the matching English label. A number that matches no
     * constant leaves the label unchanged. A null or non-numeric value makes parseInt throw, and
     * the exception is logged and swallowed.
     */
    private void setLabel() {
        try {
            int state = Integer.parseInt(this.getValue());
            switch (state) {
                case EvEvent.STATE_PENDING:
                    this.setLabel("Pending");
                    break;
                case EvEvent.STATE_INVITING:
                    this.setLabel("Inviting");
                    break;
                case EvEvent.STATE_PREPARE:
                    this.setLabel("Prepare");
                    break;
                case EvEvent.STATE_ACTIVE:
                    this.setLabel("Active");
                    break;
                case EvEvent.STATE_SUSPENDED:
                    this.setLabel("Suspended");
                    break;
                case EvEvent.STATE_CLOSED:
                    this.setLabel("Closed");
                    break;
                case EvEvent.STATE_TERMINATED:
                    this.setLabel("Terminated");
                    break;
                case EvEvent.STATE_DELETED:
                    this.setLabel("Deleted");
                    break;
            }
        } catch (Exception e) {
            LoggerHolder.logger.error(e.getMessage(), e);
        }
    }

    public ConfigEventState(ConfigEventState value) {
        super(value);
    }

    public ConfigEventState(Map<String, Object> map) {
        super(map);
    }

    @Override
    public String getTagName() {
        return TAG;
    }

    @Override
    public String getItemTagName() {
        return "state";
    }
}
