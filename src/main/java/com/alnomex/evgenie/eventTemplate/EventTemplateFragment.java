/*
 * The saved event templates (models): one row per template; a row opens the template, its bin
 * asks before deleting it (behind the lock), and the add button creates a new template in the
 * event screen. The list is read again each time the screen comes back.
 */
package com.alnomex.evgenie.eventTemplate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.edition.EventDetailActivity;
import com.alnomex.evgenie.model.EventTemplate;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTemplateFragment extends BaseFragment {

    /**
     * Package-visible so that the delete confirm listener logs through the same logger.
     */
    static final Logger logger = LoggerFactory.getLogger(EventTemplateFragment.class);

    /**
     * Created in onViewCreated and filled in onResume, so the view must exist before the fragment
     * resumes.
     */
    private EventTemplateAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.event_template_fragment;
    }

    @Override
    protected void onViewCreated(View view) {
        adapter = new EventTemplateAdapter(this);
        ListView listView = (ListView) view.findViewById(R.id.templateList);
        // When there are no template rows, the list is hidden and the empty text shows instead.
        listView.setEmptyView(view.findViewById(R.id.emptyText));
        listView.setAdapter(adapter);
        view.findViewById(R.id.addTemplateButton).setOnClickListener(new AddTemplateClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so a template created in the event screen appears when the
        // user comes back.
        adapter.setTemplates(DataAccess.getEventTemplates());
    }

    /** Asks for the nature, then opens the event screen on a new template of that nature. */
    final void addTemplate() {
        // The chosen nature is read through getSelectedType when the dialog reports a click. It is
        // then passed along with the creating action and the model flag set to true.
        UiHelper.showEventNatureDialog(getActivity(), new UiHelper.NatureChoiceListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle extras = new Bundle();
                extras.putString("com.alnomex.evgenie.VisitActionToDo", "com.alnomex.evgenie.VisitActionCreating");
                extras.putInt("com.alnomex.evgenie.EXTRA_NATURE", getSelectedType());
                extras.putBoolean("com.alnomex.evgenie.EXTRA_IS_MODEL", true);
                EventDetailActivity.startFromFragment(getActivity(), EventTemplateFragment.this, extras, -1, -1);
            }
        });
    }

    public static final class EventTemplateAdapter extends BaseAdapter {

        final EventTemplateFragment fragment;
        /**
         * templates holds everything last loaded, and filteredTemplates is what the list shows;
         * the methods that count or bind rows read only filteredTemplates.
         */
        final List<EventTemplate> templates = new ArrayList<EventTemplate>();
        final List<EventTemplate> filteredTemplates = new ArrayList<EventTemplate>();

        EventTemplateAdapter(EventTemplateFragment fragment) {
            this.fragment = fragment;
        }

        final void setTemplates(List<EventTemplate> list) {
            templates.clear();
            // A null list from data access counts as empty, which leaves both lists cleared.
            if (list != null) {
                templates.addAll(list);
            }
            // The shown list is rebuilt as a full copy of templates, and then the list view is
            // told to redraw.
            filteredTemplates.clear();
            filteredTemplates.addAll(templates);
            refreshList();
        }

        final void refreshList() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filteredTemplates.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredTemplates.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a template is removed and do not identify a
            // template.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and since each binding sets new listeners, a reused row
            // acts on the template now at its position.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.event_template_list_item, parent, false);
            final EventTemplate template = filteredTemplates.get(position);
            ((TextView) row.findViewById(R.id.titleText)).setText(template.getTitle());
            ((TextView) row.findViewById(R.id.natureText)).setText(template.getNature());
            row.setOnClickListener(new ConsultTemplateClickListener(this, template));
            // The bin does not delete directly: it opens a yes/no dialog titled with the template,
            // and only yes reaches the delete listener, while no just closes the dialog.
            row.findViewById(R.id.deleteImg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(fragment.getActivity())
                            .setTitle(template.getTitle())
                            .setMessage(R.string.models_delete_confirm)
                            .setPositiveButton(R.string.lang_yes, new DeleteTemplateConfirmClickListener(EventTemplateAdapter.this, template))
                            .setNegativeButton(R.string.lang_no, null)
                            .show();
                }
            });
            return row;
        }
    }
}
