/*
 * Map-backed piece of template content: a part type under "partType", plus "text" for literal text
 * or a nested "param" for a parameter. Values that arrive from plain maps are turned into their
 * typed form on first read and stored back.
 */
package com.alnomex.evgenie.msg.template;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePart extends HashMap<String, Object> implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(MessagePart.class);
    
    public MessagePart(Map<String, Object> map) {
        super(map);
    }

    public MessagePart(PartType partType) {
        setPartType(partType);
    }

    public MessagePart(String text) {
        setPartType(PartType.TEXT);
        put("text", text);
    }

    public MessagePart(MessageParam param) {
        setPartType(PartType.PARAM);
        setParam(param);
    }

    /**
     * Strings are parsed to the enum and cached back into the map; null, a value of another type
     * or an unknown name all yield TEXT, and parse failures are logged.
     */
    final public PartType getPartType() {
        try {
            Object partType = get("partType");
            if (partType != null) {
                if (partType instanceof PartType) {
                    return (PartType) partType;
                } else if (partType instanceof String) {
                    PartType pt = PartType.valueOf((String) partType);
                    setPartType(pt);
                    return pt;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return PartType.TEXT;
    }

    final public String getText() {
        return (String) get("text");
    }

    /**
     * A nested plain Map, as read from stored data, is wrapped in a MessageParam and stored back
     * so later calls return the same object; a value of any other type yields null.
     */
    final public MessageParam getParam() {
        Object param = get("param");
        if (param == null) {
            return null;
        }
        if (param instanceof MessageParam) {
            return (MessageParam) param;
        }
        if (param instanceof Map) {
            MessageParam mp = new MessageParam((Map) param);
            setParam(mp);
            return mp;
        }
        return null;
    }


    private void setPartType(PartType partType) {
        put("partType", partType);
    }

    private void setParam(MessageParam param) {
        put("param", param);
    }

    public enum PartType {
        TEXT,
        TITLE,
        START,
        DURATION,
        PARTICIPANT,
        PARAM,
        URL,
    }
}
