/*
 * Shows the stored message templates in a list, where each row can be deleted, edited or cloned,
 * and adds new ones from the options menu. The templates field is reloaded from DataAccess on
 * every resume, editor result and delete. The adapter reads that field directly by position, so
 * rows always follow the latest load. Adding, editing and cloning all open
 * AddMessageTemplateActivityV2 with request code 1.
 */
package com.alnomex.evgenie.msg;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.BaseLayoutFragment;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.msg.template.MessageTemplate;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageTemplatesFragment extends BaseLayoutFragment {
  /**
   * Replaced by each setupList call before a new adapter is attached; the adapter's count, rows
   * and items are all taken from it.
   */
  private List<MessageTemplate> templates;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
    // called.
    setHasOptionsMenu(true);
  }

  @Override public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clears whatever items are already in the menu, so only this fragment's template actions
    // appear.
    menu.clear();
    inflater.inflate(R.menu.menu_msg_template, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        getActivity().finish();
        return true;
      case R.id.action_add:
        Intent intent = new Intent().setClass(getActivity(), AddMessageTemplateActivityV2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Started through the host activity, so the result goes to the activity rather than this
        // fragment's onActivityResult; the list still reloads in onResume on return.
        getActivity().startActivityForResult(intent, 1);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Rebuilds the toolbar and list on every resume, so templates changed on other screens appear
   * when the user comes back.
   */
  @Override public final void onResume() {
    super.onResume();
    setupView(getView());
  }

  @Override protected final int getLayoutResId() {
    return R.layout.message_templates_activity;
  }

  @Override protected final void setupView(View root) {
    Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    // Any exception while setting up the action bar, including a null one, is caught and ignored,
    // so the list below is still set up.
    try {
      assert actionBar != null;
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.show();
      actionBar.setTitle(getResources().getString(R.string.msg_template__title));
      actionBar.setSubtitle("");
    }
    catch (Exception ex) { }

    // Makes tapping the toolbar title close the screen like the up button; it is skipped when no
    // title view is found.
    TextView textView = UiHelper.getToolbarTitleView(toolbar);
    if (textView != null) {
      textView.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(View v) {
          getActivity().finish();
        }
      });
    }

    setupList(root);
  }

  private void setupList(View root) {
    // Reloaded before the new adapter is attached, so positions match the stored list as it is
    // now.
    templates = DataAccess.getInstance().getMessages();
    ArrayList<HashMap<String, String>> data = new ArrayList<>();
    for (MessageTemplate template : templates) {
      HashMap<String, String> item = new HashMap<>();
      item.put("name", template.getName());
      data.add(item);
    }
    ((ListView) root.findViewById(android.R.id.list)).setAdapter(new TemplateAdapter());
  }

  /**
   * Loads the template fresh from storage by id and passes it serialized to the editor. It starts
   * the editor from the fragment so the result comes back to this fragment's onActivityResult.
   */
  private void openTemplateEditor(String id) {
    MessageTemplate template = DataAccess.getInstance().getMessage(id);
    Intent intent = new Intent().setClass(getActivity(), AddMessageTemplateActivityV2.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Bundle b = new Bundle();
    b.putSerializable("com.alnomex.evgenie.EXTRA_MESSAGE_TEMPLATE", template);
    intent.putExtras(b);
    startActivityForResult(intent, 1);
  }

  /**
   * Reloads the list after any result, whatever the request or result code.
   */
  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 1:
        setupList(getView());
        break;
    }

    setupList(getView());
  }

  /**
   * Row positions index straight into the templates field, and each row's item id is just its
   * position.
   */
  private final class TemplateAdapter extends BaseAdapter {
    private TemplateAdapter() { }

    @Override public final Object getItem(int position) {
      return getTemplate(position);
    }

    @Override public final int getCount() {
      return templates.size();
    }

    private MessageTemplate getTemplate(int position) {
      return templates.get(position);
    }

    @Override public final long getItemId(int position) {
      return position;
    }

    @Override public final View getView(int position, View convertView, ViewGroup parent) {
      View v = LayoutInflater.from(getContext()).inflate(R.layout.message_template_card_view_item, null);

      TextView nameText = (TextView) v.findViewById(R.id.templateName);
      final MessageTemplate template = getTemplate(position);
      nameText.setText(template.getName());

      View img = v.findViewById(R.id.imageViewDelete);
      img.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(View v) {
          // Deletes from storage, then reloads the field and adapter so the row count matches the
          // remaining templates.
          DataAccess.getInstance().deleteMessage(template.getId());
          setupList(MessageTemplatesFragment.this.getView());
        }
      });
      img = v.findViewById(R.id.imageViewEdit);
      img.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(View v) {
          openTemplateEditor(template.getId());
        }
      });

      img = v.findViewById(R.id.imageViewClone);
      img.setOnClickListener(new View.OnClickListener() {
        @Override public final void onClick(View v) {
          DataAccess db = DataAccess.getInstance();
          // Re-reads the template from storage instead of using the row's copy, so the clone has
          // the stored name, subject, content and attach flag.
          MessageTemplate original = db.getMessage(template.getId());
          if (original != null) {
            // The copy's name gets "(2)" appended, e.g. "Reminder" becomes "Reminder(2)". It is
            // saved before the editor opens because openTemplateEditor looks the template up in
            // storage by id.
            MessageTemplate clone = MessageTemplate.createFull(original.getName() + "(2)", original.getSubject(), original.getContent(), original.isAttachEvent());
            DataAccess.saveMessage(clone);
            openTemplateEditor(clone.getId());
          }
          else {
            // Reached when storage no longer has a template with that id.
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_cant_find_template_to_clone), Toast.LENGTH_LONG).show();
          }
        }
      });
      return v;
    }
  }
}
