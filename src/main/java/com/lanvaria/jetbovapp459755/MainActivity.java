/*
 * Shows the tags found by an RFID inventory in a list and lets the user start and stop that
 * inventory. onCreate creates and connects the Ugi singleton once, then builds the list. The
 * footer's center button starts a distance inventory with this activity as its delegate. The
 * delegate callbacks add, refresh and remove entries in the shared tags list, which TagAdapter
 * reads. inventoryStateChanged redraws the footer so its label follows whether an inventory is
 * active.
 */
package com.lanvaria.jetbovapp459755;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nordalio.api.Ugi;
import com.nordalio.api.UgiInventory;
import com.nordalio.api.UgiRfidConfiguration;
import com.nordalio.api.UgiTag;
import com.nordalio.api.UgiTagCell;
import com.nordalio.api.UgiUiActivity;
import com.nordalio.api.UgiUiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: creates the Ugi singleton and opens the connection to the reader. The footer
 * starts and stops an inventory, whose tags the list shows, and opens a menu of the library's
 * screens.
 */
public class MainActivity extends UgiUiActivity implements UgiInventory.InventoryDelegate {
    /**
     * Backing list for TagAdapter. It is changed only by startInventory and the inventory
     * callbacks, and each change is followed by notifyDataSetChanged so the ListView never reads a
     * stale count.
     */
    private final List<UgiTag> tags = new ArrayList<UgiTag>();
    private TagAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The null check keeps a recreated activity from building a second singleton or opening
        // the connection again. The singleton is made before super.onCreate, so it already exists
        // when the base activity's onCreate runs.
        if (Ugi.getSingleton() == null) {
            Ugi.createSingleton(this);
            Ugi.getSingleton().openConnection();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        adapter = new TagAdapter();
        ((ListView) findViewById(R.id.tag_list)).setAdapter(adapter);
        setDisplayDialogIfDisconnected(true);
        updateFooter();
    }

    @Override
    public void inventoryStateChanged() {
        updateFooter();
    }

    private void updateFooter() {
        // Computed once per redraw: the label reads Stop while an inventory is active and Start
        // otherwise.
        final boolean scanning = Ugi.getSingleton().getActiveInventory() != null;
        getFooterView().setLeft(getString(R.string.menu_menu), new Runnable() {
            @Override
            public void run() {
                showAppMenu();
            }
        });
        getFooterView().setCenter(getString(scanning ? R.string.menu_stop : R.string.menu_start), new Runnable() {
            @Override
            public void run() {
                // Tests the live state at tap time rather than the captured flag, so a tap that
                // lands before the footer is redrawn still does the right thing.
                if (Ugi.getSingleton().getActiveInventory() != null) {
                    UgiUiUtil.stopInventoryWithCompletionShowWaiting(MainActivity.this, null);
                }
                else {
                    startInventory();
                }
            }
        });
    }

    private void startInventory() {
        // Clears the previous run's tags before starting, so the list shows only this inventory's
        // finds.
        tags.clear();
        adapter.notifyDataSetChanged();
        final int error = new UgiInventory(this, UgiRfidConfiguration.forInventoryType(UgiRfidConfiguration.InventoryTypes.INVENTORY_DISTANCE)).startInventory();
        // A nonzero code means the inventory did not start; the list stays empty and the error is
        // shown.
        if (error != 0) {
            UgiUiUtil.showInventoryError(this, error);
        }
    }

    private void showAppMenu() {
        final Ugi ugi = Ugi.getSingleton();
        UgiUiUtil.showMenu(this, getString(R.string.menu_menu), null,
                new UgiUiUtil.MenuTitleAndHandler(getString(R.string.menu_set_region), new Runnable() {
                    @Override
                    public void run() {
                        ugi.startSetRegion();
                    }
                }),
                new UgiUiUtil.MenuTitleAndHandler(getString(R.string.menu_audio_configuration), new Runnable() {
                    @Override
                    public void run() {
                        ugi.getConfigurationDelegate().promptAudioReconfiguration();
                    }
                }),
                new UgiUiUtil.MenuTitleAndHandler(getString(R.string.menu_audio_jack_location), new Runnable() {
                    @Override
                    public void run() {
                        ugi.getConfigurationDelegate().promptAudioJackLocation();
                    }
                }),
                new UgiUiUtil.MenuTitleAndHandler(getString(R.string.menu_check_firmware), new Runnable() {
                    @Override
                    public void run() {
                        ugi.forceFirmwareGrokkerCheck();
                    }
                }),
                new UgiUiUtil.MenuTitleAndHandler(getString(R.string.menu_version), new Runnable() {
                    @Override
                    public void run() {
                        UgiUiUtil.showVersionAlert(MainActivity.this, null, true);
                    }
                }));
    }

    @Override
    public void inventoryTagFound(UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReadData) {
        tags.add(tag);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void inventoryTagChanged(UgiTag tag, UgiInventory.DetailedPerReadData[] detailedPerReadData) {
        // The tag object already in the list was updated in place, so only a redraw is needed.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void inventoryTagLost(UgiTag tag) {
        // Removes the first equal entry; a tag that is not in the list leaves it unchanged.
        tags.remove(tag);
        adapter.notifyDataSetChanged();
    }

    /** One UgiTagCell per found tag, with the EPC as title. */
    private class TagAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they shift when a lost tag is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because this adapter only ever returns UgiTagCell views, so any
            // recycled convertView is one.
            final UgiTagCell cell = convertView != null ? (UgiTagCell) convertView : new UgiTagCell(MainActivity.this, null);
            final UgiTag tag = tags.get(position);
            cell.setTitle(tag.getEpc().toString());
            cell.setThemeColor(getUiThemeColor());
            cell.setDisplayTag(tag);
            return cell;
        }
    }
}
