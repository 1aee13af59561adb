/*
 * Map-backed template parameter holding a name, a type and optional choices under fixed keys, so
 * it can be rebuilt from a plain stored map.
 */
package com.alnomex.evgenie.msg.template;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageParam extends HashMap<String, Object> implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(MessageParam.class);
    
    public MessageParam(Map<String, Object> map) {
        super(map);
    }

    public MessageParam(String name, ParamType paramType) {
        put("name", name);
        setParamType(paramType);
    }

    final public String getName() {
        return (String) get("name");
    }

    /**
     * A string value is parsed with valueOf and written back as the enum, so later reads skip
     * parsing; a missing key, another value type or an unknown name falls back to TEXT, and a
     * failed parse is logged first.
     */
    final public ParamType getParamType() {
        try {
            Object paramType = get("paramType");
            if (paramType != null) {
                if (paramType instanceof ParamType) {
                    return (ParamType) paramType;
                } else if (paramType instanceof String) {
                    ParamType pt = ParamType.valueOf((String) paramType);
                    setParamType(pt);
                    return pt;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return ParamType.TEXT;
    }

    private void setParamType(ParamType paramType) {
        put("paramType", paramType);
    }

    final public void setOptions(List<String> options) {
        put("options", options);
    }

    public enum ParamType {
        TEXT,
        NUMERIC,
        OPTIONS,
    }
}
