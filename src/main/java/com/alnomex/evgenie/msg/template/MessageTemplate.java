/*
 * Stored template document with a name, a subject, an ordered list of MessageParts and an
 * attach-event flag, all kept as entries in the CouchbaseDocument map. create stamps the doc type
 * and creator data, createFull fills every field on top of that, and getContent turns raw map
 * entries back into MessagePart objects.
 */
package com.alnomex.evgenie.msg.template;

import com.alnomex.evgenie.model.CouchbaseDocument;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class MessageTemplate extends CouchbaseDocument implements Serializable {

    private MessageTemplate() {
    }

    public MessageTemplate(Map<String, Object> map) {
        super(map);
    }

    /**
     * Templates made here carry the doc type "MessageTemplate" and creator data; the map
     * constructor skips both and keeps whatever the map holds.
     */
    public static MessageTemplate create() {
        MessageTemplate messageTemplate = new MessageTemplate();
        messageTemplate.setDocType("MessageTemplate");
        messageTemplate.setCreatorData();
        return messageTemplate;
    }

    public static MessageTemplate createFull(String name, String subject,
                                             List<MessagePart> content, boolean attachEvent) {
        MessageTemplate template = create();
        template.setName(name);
        template.setSubject(subject);
        template.setContent(content);
        template.setAttachEvent(attachEvent);
        return template;
    }

    final public String getName() {
        return (String) get("name");
    }

    final public void setName(String name) {
        put("name", name);
    }

    final public String getSubject() {
        return (String) get("subject");
    }

    final public void setSubject(String subject) {
        put("subject", subject);
    }

    /**
     * Copies the stored collection, wraps each plain Map element in a MessagePart and writes the
     * copy back, so the returned list is the one held in the map and edits to it persist. A
     * missing value becomes a new, stored empty list, while a value that is not a collection
     * yields a fresh list that is not stored.
     */
    final public ArrayList<MessagePart> getContent() {
        Object content = get("content");
        if (content == null) {
            ArrayList<MessagePart> cotentList = new ArrayList<>();
            setContent(cotentList);
            return cotentList;
        }
        if (content instanceof Collection) {
            ArrayList<MessagePart> messagePartList = new ArrayList<>((Collection) content);
            for (int i = 0; i < messagePartList.size(); i++) {
                Object o = messagePartList.get(i);
                if (o instanceof Map) {
                    messagePartList.set(i, new MessagePart((Map) o));
                }
            }
            setContent(messagePartList);
            return messagePartList;
        }
        return new ArrayList<>();
    }

    final public void setContent(List<MessagePart> content) {
        put("content", content);
    }

    /**
     * The flag is stored under the key "attacheEvent", which setAttachEvent also uses; a missing
     * value reads as false.
     */
    final public boolean isAttachEvent() {
        Object attachEvent = get("attacheEvent");
        return (attachEvent == null ? false : (boolean) attachEvent);
    }

    final public void setAttachEvent(boolean attachEvent) {
        put("attacheEvent", attachEvent);
    }
}
