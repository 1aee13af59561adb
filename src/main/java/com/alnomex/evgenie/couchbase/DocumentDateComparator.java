/*
 * Orders Couchbase document property maps by their "creationDate" value, read through
 * CouchbaseDocument.getDateFromMap. When neither document has a date, their "_id" strings decide
 * the order. Any failure while comparing makes the pair compare as equal.
 */
package com.alnomex.evgenie.couchbase;

import com.alnomex.evgenie.model.CouchbaseDocument;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentDateComparator implements Comparator {
    private final static Logger logger = LoggerFactory.getLogger(DocumentDateComparator.class);

    /**
     * This is always true, because the only constructor sets it and the field is final. So the
     * negation below never applies.
     */
    private final boolean ascending;

    public DocumentDateComparator() {
        this.ascending = true;
    }

    @Override
    public int compare(Object d1, Object d2) {
        // The raw arguments are cast outside the try block, so a non-Map argument throws
        // ClassCastException to the caller.
        return compareByCreationDate((Map)d1, (Map)d2);
    }

    private int compareByCreationDate(Map<String, Object> d1, Map<String, Object> d2)
    {
        try
        {
            Date creationDate1 = CouchbaseDocument.getDateFromMap(d1, "creationDate");
            Date creationDate2 = CouchbaseDocument.getDateFromMap(d2, "creationDate");

            int comp;
            // When only one date is set, the document without a date sorts first.
            if (creationDate1 != null && creationDate2 != null)
                comp = creationDate1.compareTo(creationDate2);
            else if (creationDate1 != null)
                comp = 1;
            else if (creationDate2 != null)
                comp = -1;
            else
                comp = ((String) d1.get("_id")).compareTo((String) d2.get("_id"));

            return ascending ? comp : (comp * -1);
        }
        catch(Exception ex)
        {
            logger.error(ex.getMessage());
        }
        // Any exception, such as a null "_id" when neither date is set, is logged, and the pair is
        // reported as equal.
        return 0;
    }

}
