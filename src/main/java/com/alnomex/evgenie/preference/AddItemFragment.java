/*
 * Form for one new list entry: the user types a value and may pick a colour, and on save a new
 * item of the list's type is created and added to the owning list fragment, then the form closes
 * through the hosting ManageArrayPreferenceActivity. setListFragment must be called before the
 * view is created, since both the hint and saveItem read the owning fragment. Each edit of the
 * text field is checked, and trailing characters are removed while the text contains a disallowed
 * character.
 */
package com.alnomex.evgenie.preference;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.rey.material.widget.EditText;
import com.alnomex.evgenie.BaseFragment;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.utils.UiHelper;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddItemFragment<T extends ConfigItem> extends BaseFragment {

    private final Logger logger = LoggerFactory.getLogger(AddItemFragment.class);

    protected ManageArrayPreferenceFragment listFragment;

    public AddItemFragment() {
    }

    @Override
    protected final void onViewCreated(View v) {
        UiHelper.selectClosestColor(v, null);

        final EditText editText = (EditText) v.findViewById(R.id.editTextValue);
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();

                    // Drop the last character while the text contains a character that is not allowed
                    int position = text.length();
                    // Pattern.matches needs the whole text to match, and neither part of the
                    // pattern can consume any of #$%^&*()'" or a space, so one such character
                    // anywhere fails the check. Deleting from the Editable here calls
                    // afterTextChanged again, so the check repeats until the text passes: pasting
                    // "a b" trims to "a " and then to "a", with a toast each round.
                    if (!"".equals(text) && !Pattern.matches("(a-z|A-Z|0-9)*[^#$%^&*()'\" ]*$", text)) {
                        s.delete(position - 1, position);
                        Toast.makeText(getActivity(), getResources().getString(R.string.character_not_allowed), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The hint is the list's singular name, which needs listFragment to be set already.
            editText.setHint(listFragment.getSingularName());
        }

        View saveButton = v.findViewById(R.id.buttonBack);
        // Saves and closes in one tap; with empty text saveItem adds nothing, but the form still
        // closes.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveItem();
                ((ManageArrayPreferenceActivity) getActivity()).closeFragment(AddItemFragment.this);
            }
        });

        View cancelButton = v.findViewById(R.id.buttonCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ManageArrayPreferenceActivity) getActivity()).closeFragment(AddItemFragment.this);
                }
            });
        }
    }

    /**
     * Returns true once a non-empty value has been turned into a new item and handed to the list
     * fragment, and false for empty text. The item's type comes from listFragment.newItemInstance,
     * and its colour is set only when the layout has a picker.
     */
    protected final boolean saveItem() {
        EditText editText = (EditText) getView().findViewById(R.id.editTextValue);
        String itemValue = editText.getText().toString();
        boolean result;

        if (!"".equals(itemValue)) {
            ConfigItem newItem = listFragment.newItemInstance();
            newItem.setValue(itemValue);

            LobsterPicker picker = (LobsterPicker) getView().findViewById(R.id.picker);
            if (picker != null) {
                newItem.setColor(picker.getColor());
            }

            // addItem appends the item, refreshes the list and stores the item.
            listFragment.addItem(newItem);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.preference_add_item_fragment;
    }

    public final void setListFragment(ManageArrayPreferenceFragment listFragment) {
        this.listFragment = listFragment;
    }
}
