/*
 * Runs when the user confirms a template deletion by sending an event callback action over the
 * template through the unlock request. Only the success callback changes the screen. The template
 * leaves both the full list and the shown list of the adapter, the list is redrawn, and a long
 * toast names the deleted template.
 */
package com.alnomex.evgenie.eventTemplate;

import android.content.DialogInterface;
import android.widget.Toast;

import com.alnomex.evgenie.action.EventCallbackAction;
import com.alnomex.evgenie.action.ProtectedAction;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.controller.EventNativeController;
import com.alnomex.evgenie.model.EventTemplate;

final class DeleteTemplateConfirmClickListener implements DialogInterface.OnClickListener {
    final EventTemplateFragment.EventTemplateAdapter adapter;
    final EventTemplate template;

    DeleteTemplateConfirmClickListener(EventTemplateFragment.EventTemplateAdapter eventTemplateAdapter, EventTemplate eventTemplate) {
        adapter = eventTemplateAdapter;
        template = eventTemplate;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        try {
            new EventCallbackAction(
                    adapter.fragment, template,
                    new ProtectedAction.AuthenticatorCallback() {
                        @Override
                        public final void onSuccess() {
                            // Both lists must lose the template, because getCount and getView read
                            // only filteredTemplates, while setTemplates rebuilds
                            // filteredTemplates from templates.
                            adapter.templates.remove(template);
                            adapter.filteredTemplates.remove(template);
                            adapter.refreshList();
                            Toast.makeText(adapter.fragment.getActivity(),
                                    template.getTitle() + " " + adapter.fragment.getResources().getString(R.string.models_toast_deleted),
                                    Toast.LENGTH_LONG).show();
                        }

                        // A failed or cancelled unlock leaves the lists and the screen as they
                        // were.
                        @Override
                        public final void onFailure() {
                        }

                        @Override
                        public final void onCancel() {
                        }
                    },
                    new EventNativeController.CompletionCallback() {
                        @Override
                        public final void onComplete() {

                        }
                    }
            ).requestUnlock();
        } catch (Exception e) {
            // Any exception while building or requesting the action is logged here and not
            // rethrown.
            EventTemplateFragment.logger.error("ModelsFragment.getView(): " + e.getMessage(), e);
        }
    }

}
