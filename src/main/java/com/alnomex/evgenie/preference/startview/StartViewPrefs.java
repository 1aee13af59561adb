package com.alnomex.evgenie.preference.startview;

import com.alnomex.evgenie.preference.model.StartView;
import com.alnomex.evgenie.resources.ResourceFacade;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartViewPrefs {
    private static final Logger log = LoggerFactory.getLogger(StartViewPrefs.class);

    /**
     * Same layout saveViewOrder writes, with no "=FIRST" tag, so loadViewOrder falls back to LIST
     * as the first view.
     */
    private static final String defaultViewOrder = StartView.NEWS.toString() + "%" +
                                                   StartView.LIST.toString() + "%" +
                                                   StartView.CALENDAR.toString() + "%" +
                                                   StartView.MAP.toString();

    /**
     * Also the split pattern in loadViewOrder. "%" has no special meaning in a regex, so it splits
     * literally.
     */
    private static final String STRING_DELIM = "%";

    /*
    Stores the order as VIEW%VIEW%..., tagging the chosen first view (or the first entry when
    newFirst is not in the list) with "=FIRST".
    */
    public static void saveViewOrder(List<StartView> viewOrder, StartView newFirst) {
        // indexOf matches with equals, so a null newFirst or one missing from the list gives -1.
        int newFirstIndex = viewOrder.indexOf(newFirst);
        // Falls back to tagging the first entry, so a non-empty list always carries exactly one
        // "=FIRST" tag. Example: [NEWS, MAP] with CALENDAR gives "NEWS=FIRST%MAP".
        if (newFirstIndex < 0)
            newFirstIndex = 0;

        // An empty list stores "", which loadViewOrder turns back into the four default views.
        String prefString = "";
        for(int pos = 0; pos < viewOrder.size(); pos++) {

            StartView ent = viewOrder.get(pos);

            // The delimiter goes only between entries, never before the first or after the last.
            if(pos != 0)
                prefString += STRING_DELIM;

            if (pos == newFirstIndex)
                prefString += ent.toString() + "=FIRST";
            else
                prefString += ent.toString();
        }
        // Overwrites the whole stored order on every save.
        ResourceFacade.putStringPreference(ResourceFacade.getString("key_pref_start_views"), prefString);
    }

    /**
     * Returns a two-element array: index 0 is the List<StartView> order, index 1 is the StartView
     * to show first. The list is never empty and the first view is never null.
     */
    public static Object[] loadViewOrder() {

        // With nothing stored, the default order is parsed the same way as a saved one.
        String viewOrder = ResourceFacade.getStringPreference(ResourceFacade.getString("key_pref_start_views"), defaultViewOrder);
        String[] startViews = viewOrder.split(STRING_DELIM);
        List<StartView> views = new ArrayList<>();
        StartView newFirst = null;

        for (String sv : startViews) {
            try {
                // "LIST=FIRST" splits into ["LIST", "FIRST"]. A plain "LIST" gives a one-element
                // array.
                String[] svf = sv.split("=");
                // valueOf throws for an unknown or empty name. That entry is logged and skipped,
                // and the rest of the list still loads.
                StartView tmpSV = StartView.valueOf(svf[0]);
                views.add(tmpSV);
                // If several entries carry the tag, the last one wins.
                if (svf.length == 2 && "FIRST".equals(svf[1]))
                    newFirst = tmpSV;
            } catch (Exception ex) {
               //error (the entry names a view that doesn't exist)
               log.error(ex.getMessage(), ex);
            }
        }

        // Happens when every stored entry failed to parse.
        if(views.size() == 0) {
          //no valid view was stored
          views.add(StartView.NEWS);
          views.add(StartView.LIST);
          views.add(StartView.CALENDAR);
          views.add(StartView.MAP);
        }

        // LIST is preferred over the first entry only when no entry was tagged.
        if(newFirst == null) {
          //there has not been a newFirst view chosen
          if (views.indexOf(StartView.LIST) >= 0) //choose list as the default
            newFirst = StartView.LIST;
          else //choose first view in the list as the default
            newFirst = views.get(0);
        }

        // Callers must cast both elements back to their types.
        return new Object[] {views,  newFirst};
    }
}
