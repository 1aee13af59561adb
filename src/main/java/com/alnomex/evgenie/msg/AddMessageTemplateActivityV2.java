/*
 * Adds or edits a message template: its name, subject, "attach the event" flag and the ordered
 * parts of its body (text, link, event title, start, duration, participant name, or a parameter
 * filled in when sending). MessageTemplatesFragment opens it for result, with the template to edit
 * in EXTRA_MESSAGE_TEMPLATE or without it for a new one; Save stores the template and returns
 * RESULT_OK.
 */
package com.alnomex.evgenie.msg;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alnomex.evgenie.EvAppCompatActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.msg.template.MessageParam;
import com.alnomex.evgenie.msg.template.MessagePart;
import com.alnomex.evgenie.msg.template.MessageTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AddMessageTemplateActivityV2 extends EvAppCompatActivity {

    /**
     * The value is read with getSerializableExtra and used only when it is a Map; any other value
     * is ignored.
     */
    public static final String EXTRA_MESSAGE_TEMPLATE = "com.alnomex.evgenie.EXTRA_MESSAGE_TEMPLATE";

    /**
     * The template being edited. A null id marks a new one, which decides the window title and
     * whether save inserts or updates.
     */
    private MessageTemplate template;
    /**
     * The rows in this layout, in child order, are the template's content. Save reads them back in
     * that order, so adding, removing or reordering children changes the saved parts.
     */
    private ViewGroup partsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_message_template_activity_v2);
        setSupportActionBar((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));

        // A template travelling in an intent may come back as a plain map.
        Object extra = getIntent().getSerializableExtra(EXTRA_MESSAGE_TEMPLATE);
        // Any other extra, including a missing one, starts a fresh template from
        // MessageTemplate.create().
        template = extra instanceof Map ? new MessageTemplate((Map<String, Object>) extra) : MessageTemplate.create();
        setTitle(template.getId() == null ? R.string.msg_template__add_title : R.string.msg_template__edit_title);

        ((EditText) findViewById(R.id.editTextName)).setText(template.getName());
        ((EditText) findViewById(R.id.editTextSubject)).setText(template.getSubject());
        ((CheckBox) findViewById(R.id.checkBoxAttachEvent)).setChecked(template.isAttachEvent());
        partsLayout = (ViewGroup) findViewById(R.id.layoutParts);
        // One row per stored part, added in stored order.
        for (MessagePart part : template.getContent()) {
            addPartView(part);
        }

        findViewById(R.id.buttonAddPart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AddMessageTemplateActivityV2.this)
                        .setTitle(R.string.msg_template__add_part)
                        .setItems(R.array.message_part_types, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog index is used directly as a PartType ordinal, so the
                                // message_part_types array must list the kinds in PartType order.
                                // For example, item 0 creates PartType.values()[0].
                                addPartView(new MessagePart(MessagePart.PartType.values()[which]));
                            }
                        })
                        .show();
            }
        });
        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default RESULT_CANCELED, so the caller
                // stores nothing.
                finish();
            }
        });
    }

    /** One row per part: its kind, and the fields that kind needs (text, link, parameter name, type and options). */
    private void addPartView(MessagePart part) {
        // Inflated against partsLayout for its layout params but not attached yet; addView at the
        // end attaches it.
        final View row = LayoutInflater.from(this).inflate(R.layout.message_template_part_item, partsLayout, false);
        final MessagePart.PartType type = part.getPartType();
        // The tag carries the part kind; readPart reads it back, so every row must keep it.
        row.setTag(type);
        ((TextView) row.findViewById(R.id.textViewPartType))
                .setText(getResources().getStringArray(R.array.message_part_types)[type.ordinal()]);

        EditText text = (EditText) row.findViewById(R.id.editTextPartText);
        final EditText extra = (EditText) row.findViewById(R.id.editTextPartExtra);
        Spinner paramType = (Spinner) row.findViewById(R.id.spinnerParamType);
        if (type == MessagePart.PartType.TEXT || type == MessagePart.PartType.URL) {
            text.setText(part.getText());
            if (type == MessagePart.PartType.URL) {
                extra.setVisibility(View.VISIBLE);
                extra.setHint(R.string.msg_template__url_hint);
                // readPart writes the url under this same "url" key, and the shown text under
                // "text".
                extra.setText((String) part.get("url"));
            }
        } else if (type == MessagePart.PartType.PARAM) {
            // A new PARAM row from the add-part dialog may have no parameter yet. In that case the
            // fields stay empty and the spinner keeps its first entry.
            MessageParam param = part.getParam();
            text.setHint(R.string.msg_template__param_name_hint);
            paramType.setVisibility(View.VISIBLE);
            paramType.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                    MessageParam.ParamType.values()));
            // Shows the options field only while OPTIONS is the selected type, so the field
            // follows the spinner as the user changes it.
            paramType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    extra.setVisibility(parent.getItemAtPosition(position) == MessageParam.ParamType.OPTIONS ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            extra.setHint(R.string.msg_template__options_hint);
            if (param != null) {
                text.setText(param.getName());
                // Position equals ordinal because the adapter was built from ParamType.values() in
                // order.
                paramType.setSelection(param.getParamType().ordinal());
                Object options = param.get("options");
                if (options instanceof Collection) {
                    // Joined with ", " to match readPart, which splits on "," and trims. For
                    // example, [a, b] shows as "a, b" and is read back as [a, b]; an option that
                    // contains a comma comes back as two.
                    extra.setText(android.text.TextUtils.join(", ", (Collection) options));
                }
            }
        } else {
            // The remaining kinds, such as event title or start, carry no editable value, so the
            // text field is hidden.
            text.setVisibility(View.GONE);
        }

        row.findViewById(R.id.imageViewRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the row is enough, because save rebuilds the content only from the rows
                // still present.
                partsLayout.removeView(row);
            }
        });
        partsLayout.addView(row);
    }

    private MessagePart readPart(View row) {
        MessagePart.PartType type = (MessagePart.PartType) row.getTag();
        // Both fields are read for every kind; the switch below uses only the ones that kind
        // needs.
        String text = ((EditText) row.findViewById(R.id.editTextPartText)).getText().toString();
        String extra = ((EditText) row.findViewById(R.id.editTextPartExtra)).getText().toString();
        switch (type) {
            case TEXT:
                // Plain text is kept exactly as typed and is not trimmed.
                return new MessagePart(text);
            case URL:
                MessagePart link = new MessagePart(type);
                link.put("text", text);
                // Only the url is trimmed; the link text stays as typed.
                link.put("url", extra.trim());
                return link;
            case PARAM:
                MessageParam.ParamType paramType = (MessageParam.ParamType)
                        ((Spinner) row.findViewById(R.id.spinnerParamType)).getSelectedItem();
                // The parameter name is trimmed, and the type comes from whatever the spinner
                // currently shows.
                MessageParam param = new MessageParam(text.trim(), paramType);
                if (paramType == MessageParam.ParamType.OPTIONS) {
                    List<String> options = new ArrayList<>();
                    // Blank entries are dropped. For example, "red, green, ,blue," gives [red,
                    // green, blue].
                    for (String option : extra.split(",")) {
                        if (option.trim().length() > 0) {
                            options.add(option.trim());
                        }
                    }
                    param.setOptions(options);
                }
                return new MessagePart(param);
            default:
                // Other kinds keep only their type.
                return new MessagePart(type);
        }
    }

    private void save() {
        String name = ((EditText) findViewById(R.id.editTextName)).getText().toString().trim();
        // An empty or all-space name shows a toast and returns, so nothing is saved and the screen
        // stays open.
        if (name.length() == 0) {
            Toast.makeText(this, R.string.toast_enter_template_name, Toast.LENGTH_LONG).show();
            return;
        }
        // The content is rebuilt from the rows in display order and replaces the template's whole
        // previous content.
        List<MessagePart> content = new ArrayList<>();
        for (int i = 0; i < partsLayout.getChildCount(); i++) {
            content.add(readPart(partsLayout.getChildAt(i)));
        }
        template.setName(name);
        // Unlike the name, the subject is stored untrimmed.
        template.setSubject(((EditText) findViewById(R.id.editTextSubject)).getText().toString());
        template.setAttachEvent(((CheckBox) findViewById(R.id.checkBoxAttachEvent)).isChecked());
        template.setContent(content);
        // A template without an id is inserted; one with an id overwrites its stored version.
        if (template.getId() == null) {
            DataAccess.saveMessage(template);
        } else {
            DataAccess.updateMessage(template);
        }
        // RESULT_OK is sent only on this path, after the save call has returned.
        setResult(RESULT_OK);
        finish();
    }
}
