/*
 * Lets the user edit the account held by the host AccountNativeActivity: names, nickname, main and
 * extra e-mail addresses, a symbol shape with fill and border colors, and an avatar image. Name,
 * nickname and shape edits write straight into activity.getAccount() and call markChanged, so the
 * host holds the edited account. Tapping the symbol opens a shape dialog, then a fill color
 * picker, then a border color picker. Tapping the avatar asks for camera permission, starts the
 * image picker, crops the result to a square, then decodes, rotates, shrinks, saves and shows it
 * in onActivityResult. Extra addresses live only as row views in extraEmailContainer;
 * collectOtherEmails reads them back, and onSaveInstanceState and onCreateView use it to carry
 * them across recreation.
 */
package com.alnomex.evgenie.account;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.soundcloud.android.crop.Crop;
import com.alnomex.evgenie.account.image.ImageSourceChooser;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.couchbase.UserAccountRepository;
import com.alnomex.evgenie.device.utils.ShapeView;
import com.alnomex.evgenie.model.EnumEvgenieShape;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.permissions.PermissionCheckerActivity;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.FilePathResolver;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragment for account data modification.
 */
public class AccountDataFragment extends Fragment {

    /**
     * Used only to log exceptions caught in the permission, text-watcher and image handling paths.
     */
    final Logger log = LoggerFactory.getLogger(AccountDataFragment.class);

    /**
     * The inflated layout from onCreateView; every view lookup at creation starts from it.
     */
    private View rootView;
    /**
     * Preview of the account's symbol; its shape and colors are updated whenever the user picks a
     * new shape or color.
     */
    ShapeView shapeView;
    /**
     * Set in onCreateView by casting the host activity, so it is null before the view is created;
     * every handler reads and writes the account through it.
     */
    AccountNativeActivity activity;
    /**
     * Holds one inflated row per extra e-mail address; collectOtherEmails reads the addresses back
     * from its children, so removing a row here removes that address.
     */
    private LinearLayout extraEmailContainer;
    /**
     * Replaced with the processed bitmap after a successful crop in onActivityResult.
     */
    private ImageView avatarImage;

    /**
     * Displays color picker.
     */
    private void showColorPicker(final boolean isFill) {

        // A single listener serves both the fill and the border dialogs; isFill, captured from the
        // enclosing call, decides which account color it writes.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the chosen color from the picker view inside the dialog, so the layout
                // built by UiHelper.createColorPickerDialog must contain a view with id picker.
                LobsterPicker color = (LobsterPicker) ((Dialog) dialog).findViewById(R.id.picker);
                int selectedColor = color.getColor();

                // The fill branch chains straight into the border picker, so one shape choice runs
                // through two dialogs in a fixed order: fill first, border second.
                if (isFill) {
                    activity.getAccount().setFillColor(selectedColor);
                    showColorPicker(false);
                } else {
                    activity.getAccount().setLineColor(selectedColor);
                }
                // Runs after either color is stored, so the preview reflects the fill color even
                // before the border color is chosen.
                refreshShapeColors();
            }
        };

        Dialog colorPicker;
        // Each picker starts at the account's current color for the part being edited, so
        // cancelling leaves that color unchanged.
        if (isFill) {
            colorPicker = UiHelper.createColorPickerDialog(getActivity(), activity.getAccount().getFillColor(), onClickListener);
            colorPicker.setTitle(R.string.select_background_color_title);
        } else {
            colorPicker = UiHelper.createColorPickerDialog(getActivity(), activity.getAccount().getLineColor(), onClickListener);
            colorPicker.setTitle(R.string.select_border_color_title);
        }
        colorPicker.show();
    }

    /**
     * Displays shape selection dialog.
     */
    private void showShapeDialog() {
        // Every entry in this dialog follows the same pattern: its preview ShapeView is set to one
        // EnumEvgenieShape, and tapping its container stores that shape in the account, updates
        // the main preview, marks the account changed, opens the fill color picker and closes this
        // dialog.
        final com.rey.material.app.Dialog dialog = new com.rey.material.app.Dialog(getActivity());
        dialog.setContentView(R.layout.device_manager_dialog_shapeview_layout);
        dialog.setTitle(R.string.select_account_shape_title);

        // Circle entry, stored as EnumEvgenieShape.DOT.
        final ShapeView circleShape = (ShapeView) dialog.findViewById(R.id.shapeCircle);
        View circleContainer = dialog.findViewById(R.id.circleContainer);
        circleShape.setShape(EnumEvgenieShape.DOT);
        // invalidate forces the preview to redraw with the shape that was just set.
        circleShape.invalidate();
        circleContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.DOT);
                shapeView.setShape(EnumEvgenieShape.DOT);
                shapeView.invalidate();
                activity.markChanged();
                // The color picker is a separate dialog, so it stays open after this shape dialog
                // is dismissed on the next line.
                showColorPicker(true);
                dialog.dismiss();
            }
        });
        // Square entry; the remaining entries differ only in the shape constant and view ids.
        final ShapeView squareShape = (ShapeView) dialog.findViewById(R.id.shapeSquare);
        View squareContainer = dialog.findViewById(R.id.squareContainer);
        squareShape.setShape(EnumEvgenieShape.SQUARE);
        squareShape.invalidate();
        squareContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.SQUARE);
                shapeView.setShape(EnumEvgenieShape.SQUARE);
                shapeView.invalidate();
                activity.markChanged();
                showColorPicker(true);
                dialog.dismiss();
            }
        });
        final ShapeView starShape = (ShapeView) dialog.findViewById(R.id.shapeStar);
        View starContainer = dialog.findViewById(R.id.starContainer);
        starShape.setShape(EnumEvgenieShape.STAR);
        starShape.invalidate();
        starContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.STAR);
                shapeView.setShape(EnumEvgenieShape.STAR);
                shapeView.invalidate();
                activity.markChanged();
                showColorPicker(true);
                dialog.dismiss();
            }
        });
        final ShapeView triangleShape = (ShapeView) dialog.findViewById(R.id.shapeTriangle);
        View triangleContainer = dialog.findViewById(R.id.triangleContainer);
        triangleShape.setShape(EnumEvgenieShape.TRIANGLE);
        triangleShape.invalidate();
        triangleContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.TRIANGLE);
                shapeView.setShape(EnumEvgenieShape.TRIANGLE);
                shapeView.invalidate();
                activity.markChanged();
                showColorPicker(true);
                dialog.dismiss();
            }
        });
        final ShapeView rectangleShape = (ShapeView) dialog.findViewById(R.id.shapeRectangle);
        View rectangleContainer = dialog.findViewById(R.id.rectangleContainer);
        rectangleShape.setShape(EnumEvgenieShape.RECTANGLE);
        rectangleShape.invalidate();
        rectangleContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.RECTANGLE);
                shapeView.setShape(EnumEvgenieShape.RECTANGLE);
                shapeView.invalidate();
                activity.markChanged();
                showColorPicker(true);
                dialog.dismiss();
            }
        });
        final ShapeView pentagonShape = (ShapeView) dialog.findViewById(R.id.shapePentagon);
        View pentagonContainer = dialog.findViewById(R.id.pentagonContainer);
        pentagonShape.setShape(EnumEvgenieShape.PENTAGON);
        pentagonShape.invalidate();
        pentagonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.PENTAGON);
                shapeView.setShape(EnumEvgenieShape.PENTAGON);
                shapeView.invalidate();
                activity.markChanged();
                showColorPicker(true);
                dialog.dismiss();
            }
        });
        final ShapeView hexagonShape = (ShapeView) dialog.findViewById(R.id.shapeHexagon);
        View hexagonContainer = dialog.findViewById(R.id.hexagonContainer);
        hexagonShape.setShape(EnumEvgenieShape.HEXAGON);
        hexagonShape.invalidate();
        hexagonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.HEXAGON);
                shapeView.setShape(EnumEvgenieShape.HEXAGON);
                shapeView.invalidate();
                activity.markChanged();
                showColorPicker(true);
                dialog.dismiss();
            }
        });

        final ShapeView heptagonShape = (ShapeView) dialog.findViewById(R.id.shapeHeptagon);
        View heptagonContainer = dialog.findViewById(R.id.heptagonContainer);
        heptagonShape.setShape(EnumEvgenieShape.HEPTAGON);
        heptagonShape.invalidate();
        heptagonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.HEPTAGON);
                shapeView.setShape(EnumEvgenieShape.HEPTAGON);
                shapeView.invalidate();
                activity.markChanged();
                showColorPicker(true);
                dialog.dismiss();
            }
        });

        final ShapeView octagonShape = (ShapeView) dialog.findViewById(R.id.shapeOctagon);
        View octagonContainer = dialog.findViewById(R.id.octagonContainer);
        octagonShape.setShape(EnumEvgenieShape.OCTAGON);
        octagonShape.invalidate();
        octagonContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.getAccount().setShape(EnumEvgenieShape.OCTAGON);
                shapeView.setShape(EnumEvgenieShape.OCTAGON);
                shapeView.invalidate();
                activity.markChanged();
                showColorPicker(true);
                dialog.dismiss();
            }
        });

        // Nine shape entries are wired before the dialog is shown: dot, square, star, triangle,
        // rectangle, pentagon, hexagon, heptagon and octagon.
        dialog.show();
    }

    /**
     * Opens the image picker only after the camera permission is granted. The denied and
     * permanently denied callbacks do nothing, so in those cases tapping the avatar has no visible
     * effect.
     */
    private void requestCameraPermission() {
        try {
            activity.checkPermissions(new String[]{Manifest.permission.CAMERA}, new PermissionCheckerActivity.PermissionCallback() {

                @Override
                public void onPermissionPermanentlyDenied() {

                }

                @Override
                public void onPermissionGranted() {
                    AccountDataFragment.this.getActivity();
                    // The picker result comes back to this fragment's onActivityResult.
                    ImageSourceChooser.startImagePicker(AccountDataFragment.this);
                }

                @Override
                public void onPermissionDenied() {

                }
            });
        } catch (Exception e) {
            // Any exception thrown while requesting the permission is logged and the tap is
            // otherwise ignored.
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.account_data_fragment, container, false);
        // The host must be an AccountNativeActivity; any other host makes this cast throw.
        activity = (AccountNativeActivity) getActivity();

        extraEmailContainer = (LinearLayout) rootView.findViewById(R.id.extraEmailContainer);

        final EditText nicknameEdt = (EditText) rootView.findViewById(R.id.nicknameEdt);
        EditText firstNameEdt = (EditText) rootView.findViewById(R.id.firstNameEdt);
        EditText lastNameEdt = (EditText) rootView.findViewById(R.id.lastNameEdt);
        final EditText emailEdt = (EditText) rootView.findViewById(R.id.emailEdt);

        Button addEmailBtn = (Button) rootView.findViewById(R.id.addEmailBtn);
        addEmailBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only logged-in users may add extra addresses; others get a toast and no row is
                // added.
                if(AccountFacade.isLoggedIn()) {
                    activity.markChanged();
                    // A null e-mail with readonly false gives an empty, editable row.
                    addExtraEmailRow(null, false);
                } else {
                    Toast.makeText(getActivity(), R.string.register_before_adding_additional_emails, Toast.LENGTH_LONG).show();
                }
            }
        });

        // A logged-in user's main address cannot be edited, and the watcher that writes it back is
        // attached only in the logged-out branch further down.
        if(AccountFacade.isLoggedIn()) {
            emailEdt.setEnabled(false);
        }

        // The fields are filled before any TextWatcher is attached, so loading the account's own
        // values does not mark it changed.
        emailEdt.setText(activity.getAccount().getMainEmail());
        firstNameEdt.setText(activity.getAccount().getFirstName());
        lastNameEdt.setText(activity.getAccount().getLastName());

        nicknameEdt.setText(activity.getAccount().getNickname());

        //<-- Secret question
        UserAccount.SecretQuestion secretQuestion;
        // Uses the first stored secret question, or a new SecretQuestion(0) when the list is null
        // or empty.
        secretQuestion = activity.getAccount().getSecretQuestions() != null && activity.getAccount().getSecretQuestions().size() > 0
                ? activity.getAccount().getSecretQuestions().get(0)
                : (new UserAccount.SecretQuestion(0));
        //-->

        nicknameEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every keystroke, so the account always holds the current nickname
                // text, including an empty string.
                activity.getAccount().setNickname(s.toString());
                activity.markChanged();
            }
        });

        firstNameEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.getAccount().setFirstName(s.toString());
                activity.markChanged();
            }
        });

        if(!AccountFacade.isLoggedIn()) {

            emailEdt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //Nothing to do
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //Nothing to do
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String mail = s.toString();
                    // Only a valid address is copied into the account; while the text is invalid
                    // the field shows an error and the account keeps its last valid main address.
                    if (GeneralUtils.isValidEmail(mail)) {
                        emailEdt.setError(null);
                        activity.getAccount().setMainEmail(mail);
                        activity.markChanged();
                    } else {
                        emailEdt.setError(getResources().getString(R.string.error_email_not_valid));
                    }
                }
            });
        }

        lastNameEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.getAccount().setLastName(s.toString());
                activity.markChanged();
            }
        });

        nicknameEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.getAccount().setNickname(s.toString());
                activity.markChanged();
            }
        });

        avatarImage = (ImageView) rootView.findViewById(R.id.avatarImg);

        AvatarLoader.load(avatarImage, R.drawable.avatar_);
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCameraPermission();
            }
        });

        //region Circle symbol
        shapeView = (ShapeView) rootView.findViewById(R.id.symbolShape);
        // The preview starts from the account's stored shape and colors.
        shapeView.setShape(activity.getAccount().getShape());
        refreshShapeColors();
        shapeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the shape, fill, border sequence described in showShapeDialog.
                showShapeDialog();
            }
        });

        // After recreation, the extra e-mail rows are rebuilt from the list saved in onSaveInstanceState, so
        // addresses that were typed but not yet stored survive the recreation. On a first creation
        // there is no saved state, and the rows come from the account itself.
        @SuppressWarnings("unchecked")
        List<UserAccount.UserEmail> extraEmails = (savedInstanceState != null) ? (ArrayList<UserAccount.UserEmail>) savedInstanceState.getSerializable("com.alnomex.evgenie.account.KEY_OTHER_EMAILS") : null;

        // Clears any rows left in the container so the loop below does not add the same addresses
        // twice.
        extraEmailContainer.removeAllViews();
        if (extraEmails == null) {
            extraEmails = activity.getAccount().getOtherEmails();
        }
        // A row is read-only when its address equals one already stored in the account's other
        // e-mails; the stored object is then passed in so the row shows that stored active flag.
        // Example: restored list [a@x, b@y] with account list [a@x] gives a read-only a@x row and
        // an editable b@y row.
        for (int i = 0; i < extraEmails.size(); i++) {
            String otherEmail = extraEmails.get(i).getAddress();
            boolean readonly = false;
            UserAccount.UserEmail rowEmail = extraEmails.get(i);
            for (UserAccount.UserEmail userEmail : activity.getAccount().getOtherEmails()) {
                String savedEmail = userEmail.getAddress();
                if (otherEmail.equals(savedEmail)) {
                    readonly = true;
                    rowEmail = userEmail;
                    break;
                }
            }
            addExtraEmailRow(rowEmail, readonly);
        }

        return rootView;
    }

    /**
     * Keeps the extra e-mail addresses entered so far across recreation.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The superclass is called first so its own state is saved alongside the extra list.
        super.onSaveInstanceState(outState);
        // This saves only non-empty addresses, taken from the row views. Active flags are not
        // saved; restored rows that match a stored address take the flag from the account.
        ArrayList<UserAccount.UserEmail> extraEmails = collectOtherEmails();
        // The key must match the one read in onCreateView, or restored rows fall back to the
        // account's stored list.
        outState.putSerializable("com.alnomex.evgenie.account.KEY_OTHER_EMAILS", extraEmails);
    }


    /**
     * Pushes the account's current fill and line colors into the preview and redraws it; it is
     * called at creation and after each color pick.
     */
    final void refreshShapeColors() {
        shapeView.setPainterSize(activity.getAccount().getFillColor(), activity.getAccount().getLineColor());
        shapeView.invalidate();
    }

    /**
     * Builds one e-mail row and appends it to extraEmailContainer. extraMail may be null only when
     * readonly is false, because the read-only branch reads its active flag.
     */
    private void addExtraEmailRow(final UserAccount.UserEmail extraMail, boolean readonly) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent; the row is attached to the container at the end of this
        // method.
        final View view = inflater.inflate(R.layout.account_extra_email_layout, null);
        final ImageView deleteImg = (ImageView) view.findViewById(R.id.removeImg);
        final EditText extraEmailEdt = (EditText) view.findViewById(R.id.extraEmailEdt);

        // A read-only row cannot take focus, so its text cannot be edited, but taps still reach
        // the click listener below.
        if (readonly) {
            extraEmailEdt.setFocusable(false);

            // Active addresses get a done icon and a visible set-as-main button; inactive ones get
            // an amber warning icon instead.
            if (extraMail.isActive()) {
                Drawable img = getContext().getResources().getDrawable(R.drawable.ic_done_blue_500_24dp);
                // setCompoundDrawables draws nothing unless bounds are set; the intrinsic width is
                // used for both sides, so the icon is drawn as a square.
                img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicWidth());
                extraEmailEdt.setCompoundDrawables(img, null, null, null);

                View setMainButton = view.findViewById(R.id.buttonSetMainMail);
                setMainButton.setVisibility(View.VISIBLE);
                setMainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // The address is inserted into the confirmation text through the string
                        // resource's format argument.
                        builder.setMessage(getResources().getString(R.string.do_you_want_set_email_main, extraMail.getAddress()));
                        builder.setPositiveButton(R.string.dialog_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton(R.string.dialog_no,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                });
            } else {
                Drawable img = getContext().getResources().getDrawable(R.drawable.ic_error_amber_a700_24dp);
                img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicWidth());
                extraEmailEdt.setCompoundDrawables(img, null, null, null);
            }

            // Tapping a read-only row shows whether its address is active or not active.
            extraEmailEdt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setPositiveButton(R.string.dialog_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                }
                            });
                    if (extraMail.isActive()) {
                        alert.setMessage(R.string.email_active);
                    } else {
                        alert.setMessage(R.string.email_not_active);
                    }
                    alert.show();
                }
            });
        }

        // Any row can be deleted, including read-only ones; since collectOtherEmails reads only
        // the rows that remain, the address disappears from the next collected list.
        deleteImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.markChanged();
                extraEmailContainer.removeView(view);
            }
        });

        // A new row has no e-mail and starts empty.
        if (extraMail != null) {
            extraEmailEdt.setText(extraMail.getAddress());
        }

        // Attached after the initial text is set, so addresses loaded into the row are not
        // validated until they are edited.
        extraEmailEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String mail = s.toString();
                    // Validation here only sets or clears the error marker; the address is not
                    // written to the account or marked changed, it is picked up later by
                    // collectOtherEmails.
                    if (GeneralUtils.isValidEmail(mail)) {
                        extraEmailEdt.setError(null);
                    } else {
                        extraEmailEdt.setError(activity.getResources().getString(R.string.error_email_not_valid));
                    }
                } catch (Exception e) {
                    // An exception while setting the error marker is logged and the edit itself is
                    // kept.
                    log.error(e.getMessage(), e);
                }
            }
        });
        extraEmailContainer.addView(view);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 9162: result of the image picker started by ImageSourceChooser
        if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
            // The crop output always goes to a file named cropped in the app's cache directory.
            Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
            // Crops the picked image to a square; the crop result comes back to this fragment with
            // Crop.REQUEST_CROP.
            Crop.of(ImageSourceChooser.getImageUriFromResult(intent), destination).asSquare().start(getActivity(), AccountDataFragment.this);

        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // The cropped image's URI is carried in the MediaStore.EXTRA_OUTPUT extra of the
                // result.
                final Uri imageUri = (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

                InputStream inputStream = null;
                try {
                    inputStream = getActivity().getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                    try {
                        // Rotation by EXIF needs a file path, so it is skipped when the URI cannot
                        // be resolved to one; a failure here is logged and the unrotated bitmap is
                        // kept.
                        String path = FilePathResolver.getPath(getActivity(), imageUri);
                        if (path != null) {
                            bitmap = AppUtils.rotateByExif(bitmap, path);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }

                    // Only images wider than 100 pixels go through AppUtils.scaleBitmap with 100;
                    // images 100 pixels wide or narrower are kept as they are.
                    if(bitmap.getWidth() > 100) {
                        bitmap = AppUtils.scaleBitmap(bitmap, 100);
                    }

                    UserAccountRepository userAccountRepository = new UserAccountRepository();

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();

                    // The bytes are saved before the image is shown, so if saving throws, the
                    // catch below logs it and the view keeps its previous image.
                    userAccountRepository.saveAvatar(byteArray);

                    avatarImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    // The input stream is closed on every path, including when decoding,
                    // scaling or saving throws.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // On a crop error the library's Throwable is read from the error extra and its
                // message is shown in a toast; other result codes, such as cancel, do nothing.
                Throwable error = (Throwable) intent.getSerializableExtra("error");
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds a new list of UserEmail objects from the rows in their on-screen order, holding only
     * the address; empty rows are skipped. Example: rows a@x, empty, b@y give a two-item list
     * [a@x, b@y].
     */
    final ArrayList<UserAccount.UserEmail> collectOtherEmails() {
        ArrayList<UserAccount.UserEmail> extraEmails = new ArrayList<UserAccount.UserEmail>();
        if (extraEmailContainer.getChildCount() > 0) {
            for (int i = 0; i < extraEmailContainer.getChildCount(); i++) {
                // Each child of the container is one row inflated by addExtraEmailRow, so it must
                // contain an extraEmailEdt.
                EditText extraEmailEdt = (EditText) extraEmailContainer.getChildAt(i).findViewById(R.id.extraEmailEdt);
                if (extraEmailEdt.getText().length() > 0) {
                    UserAccount.UserEmail email = new UserAccount.UserEmail();
                    email.setAddress(extraEmailEdt.getText().toString());
                    extraEmails.add(email);
                }
            }
        }
        return extraEmails;
    }
}
