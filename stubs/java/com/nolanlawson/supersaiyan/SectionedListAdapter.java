// Stand-in for SuperSaiyanScrollView (com.nolanlawson:supersaiyan-scrollview), not served: wraps an
// adapter and shows its items grouped under section header rows, sections and items optionally
// sorted; rebuilt on notifyDataSetChanged.
package com.nolanlawson.supersaiyan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SectionedListAdapter<T extends BaseAdapter> extends BaseAdapter implements SectionIndexer {
    private final Context context;
    private final T subAdapter;
    private Sectionizer<Object> sectionizer;
    private boolean sortKeys;
    private Comparator<Object> valueComparator;
    /** Each row: a section title (String) or the sub-adapter position (Integer). */
    private final List<Object> rows = new ArrayList<>();
    private final List<String> sections = new ArrayList<>();
    private final List<Integer> sectionRows = new ArrayList<>();

    private SectionedListAdapter(Context context, T subAdapter) {
        this.context = context;
        this.subAdapter = subAdapter;
    }

    public T getSubAdapter() {
        return subAdapter;
    }

    private void rebuild() {
        Map<String, List<Integer>> groups = sortKeys ? new TreeMap<String, List<Integer>>() : new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < subAdapter.getCount(); i++) {
            CharSequence section = sectionizer == null ? "" : sectionizer.toSection(subAdapter.getItem(i));
            String key = section == null ? "" : section.toString();
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<Integer>());
            }
            groups.get(key).add(i);
        }
        rows.clear();
        sections.clear();
        sectionRows.clear();
        for (Map.Entry<String, List<Integer>> group : groups.entrySet()) {
            List<Integer> positions = group.getValue();
            if (valueComparator != null) {
                Collections.sort(positions, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return valueComparator.compare(subAdapter.getItem(a), subAdapter.getItem(b));
                    }
                });
            }
            sections.add(group.getKey());
            sectionRows.add(rows.size());
            rows.add(group.getKey());
            rows.addAll(positions);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        rebuild();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        Object row = rows.get(position);
        return row instanceof Integer ? subAdapter.getItem((Integer) row) : row;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return subAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        return row instanceof Integer ? subAdapter.getItemViewType((Integer) row) : subAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return rows.get(position) instanceof Integer;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object row = rows.get(position);
        if (row instanceof Integer) {
            return subAdapter.getView((Integer) row, convertView, parent);
        }
        TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(16, 8, 16, 8);
        header.setText((String) row);
        return header;
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        return sectionRows.isEmpty() ? 0 : sectionRows.get(Math.max(0, Math.min(section, sectionRows.size() - 1)));
    }

    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        for (int i = 0; i < sectionRows.size(); i++) {
            if (sectionRows.get(i) <= position) {
                section = i;
            }
        }
        return section;
    }

    public static final class Builder<T extends BaseAdapter> {
        private final SectionedListAdapter<T> adapter;

        private Builder(Context context, T subAdapter) {
            adapter = new SectionedListAdapter<>(context, subAdapter);
        }

        public static <T extends BaseAdapter> Builder<T> create(Context context, T subAdapter) {
            return new Builder<>(context, subAdapter);
        }

        @SuppressWarnings("unchecked")
        public Builder<T> setSectionizer(Sectionizer<?> sectionizer) {
            adapter.sectionizer = (Sectionizer<Object>) sectionizer;
            return this;
        }

        public Builder<T> sortKeys() {
            adapter.sortKeys = true;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder<T> sortValues(Comparator<?> comparator) {
            adapter.valueComparator = (Comparator<Object>) comparator;
            return this;
        }

        public SectionedListAdapter<T> build() {
            adapter.rebuild();
            return adapter;
        }
    }
}
