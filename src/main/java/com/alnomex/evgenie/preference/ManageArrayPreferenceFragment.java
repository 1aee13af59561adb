/*
 * Shared screen for editing one kind of configuration list: items sit in a drag-sort list, and
 * each row is a two-page pager whose front shows the label and colour and whose back holds delete
 * and colour buttons. Subclasses supply the names, the loader, the front layout and whether adding
 * and dragging are allowed, and the type argument they give decides which item class
 * newItemInstance builds. Add, delete, move and recolour each update the in-memory list, refresh
 * the adapter and write through DataAccess. Per-item licence checks decide whether a row is
 * editable, whether it has a back page and which card colour it gets.
 */
package com.alnomex.evgenie.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.lobsterpicker.LobsterPicker;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.alnomex.evgenie.BaseLayoutFragment;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.config.ConfigItem;
import com.alnomex.evgenie.config.ConfigItemList;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.licence.gate.LicenceOptions;
import com.alnomex.evgenie.utils.UiHelper;

import java.lang.reflect.ParameterizedType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManageArrayPreferenceFragment<T extends ConfigItem> extends BaseLayoutFragment {

    private final Logger logger = LoggerFactory.getLogger(ManageArrayPreferenceFragment.class);

    /**
     * Cached list that the adapter reads; setupView reloads it, and getConfigList loads it on
     * first use if it is still null.
     */
    private ConfigItemList configList;
    /**
     * Root of the laid-out view, set by setupView and used by subclasses as the snackbar anchor.
     */
    protected View rootView;
    /**
     * Set when an add is requested, a row is deleted or moved, or a subclass changes a default. It
     * is package-private so subclasses in this package can write it, and it is kept across
     * recreation through the saved-state bundle.
     */
    boolean changed = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
		// Only a recreated fragment has a bundle; a fresh one starts unchanged.
		if (savedInstanceState != null) {
			changed = savedInstanceState.getBoolean("com.alnomex.evgenie.preference.EXTRA_CHANGED");
		}
	}
    
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)	{
        inflater.inflate(R.menu.menu_preferences, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
    
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)	{
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;

            case R.id.action_add:
                if (canAdd()) {
                    // The flag is set before the form opens, so cancelling the form still leaves
                    // it set.
                    this.changed = true;
                    showAddFragment();
                } else {
                    // Subclasses that return false from canAdd get a short refusal toast instead
                    // of the form.
                    Toast.makeText(getActivity(), R.string.not_allowed, Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
    @Override
    public final void onStart() {
		super.onStart();
    }
    
    @Override
    protected final int getLayoutResId() {
		return R.layout.manage_preference_array_fragment;
	}

	@Override
	public final void onStop() {
		super.onStop();
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		// The flag is written first, and the finally block still hands the bundle to the
		// superclass if that write throws; both failures are only logged.
		try {
			outState.putBoolean("com.alnomex.evgenie.preference.EXTRA_CHANGED", changed);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		} finally {
			try {
				super.onSaveInstanceState(outState);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}

	}

    @Override
    public final void setupView(final View v) {
        rootView = v;

        Toolbar t = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(t);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Any failure while configuring the action bar is swallowed, so setup goes on to build the
        // list.
        try {
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            ab.show();
            ab.setTitle(getResources().getString(R.string.button_preferences));
            ab.setSubtitle("");
        } catch (Exception ex) {
        }

        TextView title = UiHelper.getToolbarTitleView(t);
        if (title != null) {
            // Tapping the toolbar title finishes the activity, like the home button.
            title.setOnClickListener(new BackClickListener(this));
        }

        TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
        // The title is the localised prefix, a space and the lowercased plural name; for example,
        // a plural of "Types" is appended as "types".
        textViewTitle.setText(getResources().getString(R.string.preferences__list_of) + " " + getPluralName().toLowerCase());

        TextView textViewEmpty = (TextView) v.findViewById(android.R.id.empty);
        textViewEmpty.setText(getResources().getString(R.string.preferences__there_is_no) + " " + getSingularName().toLowerCase());

        ItemAdapter adapter = new ItemAdapter();

        DragSortListView listView = (DragSortListView) v.findViewById(android.R.id.list);
        listView.setDropListener(itemMoveListener);
        listView.setRemoveListener(itemRemoveListener);
        listView.setDragScrollProfile(dragScrollProfile);

        // One controller serves as both the float view manager and the touch listener; swipe
        // removal is turned off and sorting follows canDrag.
        DragSortController touchListener = new DragSortController(listView);
        touchListener.isRemoveEnabled();
        touchListener.setRemoveEnabled(false);

        if (canDrag()) {
            touchListener.setSortEnabled(true);
            touchListener.isSortEnabled();
        } else {
            touchListener.setSortEnabled(false);
        }

        listView.setFloatViewManager(touchListener);
        listView.setOnTouchListener(touchListener);
        setListAdapter(adapter);

        // Rebuilding here replaces any list cached before the view existed.
        configList = createConfigList();
    }

    /**
     * Thin adapter over getConfigList that uses the position as the row id; it reports zero rows
     * while the fragment is being removed or before a list exists.
     */
    final class ItemAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            int count;
            if (getConfigList() != null && !isRemoving()) {
                count = getConfigList().size();
            } else {
                count = 0;
            }
            return count;
        }

        @Override
        public final Object getItem(int position) {
            return getConfigList().getItem(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new row through createItemView.
            return createItemView(position);
        }
    }

    /**
     * Called by the add form: appends the item, redraws the list, then stores the new item.
     */
    protected final void addItem(ConfigItem newItem) {
        getConfigList().add(newItem);
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        DataAccess.getInstance().saveConfigItem(newItem);
    }

    /**
     * The form gets this fragment before it is shown, because its view setup reads the singular
     * name from it; failures are only logged. Subclasses can override this to put a gate in front.
     */
    protected void showAddFragment() {
        try {
            AddItemFragment fragment = new AddItemFragment<>();
            fragment.setListFragment(this);
            ((ManageArrayPreferenceActivity) getActivity()).showFragment(fragment);
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
    }

    /**
     * Loads on first use through createConfigList; later calls return the same list until
     * setupView reloads it.
     */
    protected final ConfigItemList getConfigList() {
        if (configList == null) {
            configList = createConfigList();

        }
        return configList;
    }

    protected boolean canAdd() {
        return true;
    }

    protected boolean canDrag() {
        return true;
    }

    /**
     * Builds one row: a pager with two pages when the licence allows the item and one otherwise,
     * so disallowed rows never reach the back page with its delete and colour buttons. The drag
     * handle is hidden when dragging is off, and the card is white for allowed items. Any failure
     * is logged and null is returned.
     */
    protected final View createItemView(int position) {
        try {
            View view = LayoutInflater.from(EvgenieApplication.getAppContext()).inflate(R.layout.preference_array_list_item, null);
            // Copied to a final local because the pager adapter's own position parameter shadows
            // it and the anonymous classes need the row index.
            final int finalPosition = position;
            final ViewPager vp = (ViewPager) view.findViewById(R.id.viewPager);

            final ConfigItem item = (ConfigItem) getListAdapter().getItem(position);
            final boolean allowed = LicenceOptions.getInstance().isAllowed(item);

            vp.setAdapter(new PagerAdapter() {

                @Override
                public final int getCount() {
                    return allowed ? 2 : 1;
                }

                @Override
                public final Object instantiateItem(ViewGroup container, int position) {
                    View view = null;
                    // Page 0 is the front, inflated from getFrontLayoutResource and filled by
                    // fillFrontView; page 1 is the back from createBackView.
                    switch (position) {
                        case 0:
                            view = LayoutInflater.from(EvgenieApplication.getAppContext()).inflate(getFrontLayoutResource(), null);
                            fillFrontView(view, finalPosition, allowed);
                            break;
                        case 1:
                            view = createBackView(finalPosition, allowed);
                            break;
                        default:
                            break;

                    }
                    container.addView(view, 0);
                    return view;
                }

                @Override
                public final boolean isViewFromObject(View view, Object o) {
                    // Pages are their own keys, so a view matches only the object that
                    // instantiateItem returned for it.
                    return view == o;
                }
            });

            vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public final void onPageSelected(int page) {
                    // Returning to the front refills it from the current item, so a colour chosen
                    // on the back page shows on the front swatch.
                    if (page == 0) {
                        View view = vp.findViewById(R.id.front);
                        fillFrontView(view, finalPosition, allowed);
                    }
                }

                @Override
                public final void onPageScrollStateChanged(int state) {
                }
            });

            if (!canDrag()) {
                View dragHandle = view.findViewById(R.id.drag_handle);
                dragHandle.setVisibility(View.GONE);
            }

            CardView card = (CardView) view.findViewById(R.id.card_view);

            if (card != null) {
                if (allowed) {
                    card.setCardBackgroundColor(getResources().getColor(android.R.color.white));
                } else {
                    card.setCardBackgroundColor(getResources().getColor(R.color.notification_item_pressed_bg));
                }
            }

            return view;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Delete is hidden when the list can't be dragged, wired when the item is removable and the
     * row editable, and otherwise shown disabled; for example, a non-removable item in a draggable
     * list gets a disabled button.
     */
    protected final View createBackView(final int position, final boolean editable) {
        View view = LayoutInflater.from(EvgenieApplication.getAppContext()).inflate(R.layout.preference_array_list_item_back, null);
        View delete = view.findViewById(R.id.buttonDelete);

        if (!canDrag()) {
            delete.setVisibility(View.GONE);
        } else if (getConfigList().getItem(position).isRemovable() && editable) {
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    try {
                        // The item is read before removal so it can still be deleted from storage
                        // afterwards; a null item leaves the list untouched.
                        ConfigItem item = getConfigList().getItem(position);

                        if (item != null) {
                            getConfigList().removeAt(position);
                            changed = true;
                            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                            DataAccess.getInstance().deleteConfigItem(item);
                        }
                    } catch (Exception ex) {
                        logger.error(ex.getMessage());
                    }
                }
            });
        } else {
            delete.setEnabled(false);
        }

        View colorPicker = view.findViewById(R.id.buttonColorPicker);
        setupColorPicker(colorPicker, position, editable);
        return view;
    }

    /**
     * Used for both the front swatch and the back button: paints the item's opaque colour and,
     * when enabled, opens a colour dialog seeded with that colour.
     */
    private void setupColorPicker(final View colorPicker, final int position, boolean enabled) {
        colorPicker.setBackgroundColor(getConfigList().getItem(position).getOpaqueColor());
        colorPicker.setEnabled(enabled);

        if (enabled) {
            colorPicker.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    UiHelper.createColorPickerDialog(getActivity(), getConfigList().getItem(position).getOpaqueColor(),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public final void onClick(DialogInterface dialogInterface, int i) {
                                    // The chosen colour is read from the dialog's picker, stored
                                    // on the item, painted on the button and persisted with
                                    // updateConfigItem; the changed flag is not set.
                                    Dialog dialog = (Dialog) dialogInterface;
                                    LobsterPicker picker = (LobsterPicker) dialog.findViewById(R.id.picker);
                                    int selectedColor = picker.getColor();

                                    ConfigItem item = getConfigList().getItem(position);
                                    item.setColor(selectedColor);
                                    colorPicker.setBackgroundColor(selectedColor);
                                    colorPicker.invalidate();
                                    DataAccess.getInstance().updateConfigItem(item);
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Default front: a label from getItemLabel and a colour swatch that doubles as a picker;
     * subclasses call this first and then add their own widgets.
     */
    protected void fillFrontView(View view, int position, boolean enabled) {
        ConfigItem item = (ConfigItem) getListAdapter().getItem(position);

        TextView textViewLabel = (TextView) view.findViewById(R.id.textViewLabel);
        textViewLabel.setText(getItemLabel(item));

        View viewColor = view.findViewById(R.id.viewColor);
        setupColorPicker(viewColor, position, enabled);
        viewColor.setBackgroundColor(item.getOpaqueColor());

    }

    protected int getFrontLayoutResource() {
        return R.layout.preference_array_list_item_front;
    }

    protected abstract String getSingularName();

    protected abstract String getPluralName();

    /**
     * Shows the raw value by default; subclasses may show something else.
     */
    protected  String getItemLabel(ConfigItem configItem) {
        return configItem.getValue();
    }

    protected abstract ConfigItemList createConfigList();
    
    private final DragSortListView.DropListener itemMoveListener = new DragSortListView.DropListener() {
        @Override
        public final void drop(int from, int to) {
            moveItem(from, to);
        }
    };

    /**
     * Removes the item, then inserts it at the target index: for [A, B, C], moving 0 to 2 gives
     * [B, C] and then [B, C, A]. After saveConfigItems each item's position is set to its index,
     * so A gets 2, and the list is marked changed and redrawn.
     */
    protected final void moveItem(int from, int to) {
        ConfigItemList configItemList = getConfigList();

        ConfigItem item = configItemList.getItem(from);

        configItemList.removeAt(from);
        configItemList.insert(to, item);

        DataAccess.getInstance().saveConfigItems(configItemList);

        for (int i = 0; i < configItemList.size(); i++) {
            ConfigItem configItem = configItemList.getItem(i);
            configItem.setPosition(i);
        }

        changed = true;
        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Only updates the in-memory list and the view; nothing is deleted from storage and the
     * changed flag is not set.
     */
    private final DragSortListView.RemoveListener itemRemoveListener = new DragSortListView.RemoveListener() {

        @Override
        public void remove(int position) {
            getConfigList().removeAt(position);
            ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
        }
    };

    private final DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {

        // Above a max speed of 0.8, the speed is the row count divided by 0.001, so 20 rows give
        // 20000; otherwise it is ten times maxSpeed, so 0.5 gives 5. The elapsed time t is not
        // used.
        @Override
        public final float getSpeed(float maxSpeed, long t) {
            float ret;
            float seconds;
            if (maxSpeed > 0.8f) {
                seconds = 0.001f;
                ret = ((BaseAdapter) getListView().getAdapter()).getCount() / seconds;
            } else {
                ret = maxSpeed * 10.0f;
            }
            return ret;
        }
    };

    /**
     * Builds the item through reflection on the generic superclass. This works when the concrete
     * class directly extends this one with a concrete type argument, as TypePreferenceFragment
     * does with ConfigEventType, and that type has an accessible no-argument constructor. Any
     * failure is logged and null is returned.
     */
    public final T newItemInstance() {
        T configItem = null;
        try {
            // The item type is the type argument given by the concrete subclass
            Class cls = (Class) ((ParameterizedType) getClass().getGenericSuperclass())
                    .getActualTypeArguments()[0];

            configItem = (T) cls.newInstance();
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return configItem;
    }
}
