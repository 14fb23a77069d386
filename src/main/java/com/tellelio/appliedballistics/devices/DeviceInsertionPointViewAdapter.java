/*
 * Feeds a RecyclerView with one card per Bluetooth device, followed by a single footer row that
 * opens the missing-device flow. The host supplies the list through setDeviceList. Pair, forget,
 * missing-device and device-type requests go back to it through the DevicePairingCallback.
 * getItemViewType marks the position equal to the list size as the footer, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder hands each row to ViewHolder.bind or
 * FooterViewHolder.bind. Binding may resolve a device's type and store it on the BTDevice itself
 * before choosing labels and images.
 */
package com.tellelio.appliedballistics.devices;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelio.appliedballistics.R;
import com.tellelio.appliedballistics.callbacks.DevicePairingCallback;
import com.tellelio.appliedballistics.managers.DeviceManager;
import com.tellelio.appliedballistics.managers.GarminManager;
import com.tellelio.appliedballistics.models.HapticOnClickListener;
import com.telradex.common.bluetooth.BTDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter class that allows for the RecyclerView in the
 * {@link DeviceListActivity} to load easily and efficiently without
 *  the overhead of generating a full personal layout on each row.
 */
public class DeviceInsertionPointViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Log tag for failures caught while binding a device row.
     */
    private static final String TAG = DeviceInsertionPointViewAdapter.class.getSimpleName();

    /**
     * View type codes returned by getItemViewType and tested in onCreateViewHolder: device rows
     * use 0 and the single footer uses 1.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_FOOTER = 1;

    private Context context;//the context for the application so we can get drawable resources

    //This will be what the class gets the information from, will contain the
    // complete list of devices information.
    private List<BTDevice> devices = new ArrayList<>();

    /**
     * Host that receives pairing, forgetting and missing-device requests and resolves unknown
     * device types during binding.
     */
    private DevicePairingCallback callback;

    /**
     * Held only to pass on to DeviceListActivity.setImage when a typed device's image is chosen.
     */
    private GarminManager garminManager;
    private DeviceManager deviceManager;


    /**
     * Built once from the constructor's context and reused for every row inflation.
     */
    private final LayoutInflater mInflater;

    public DeviceInsertionPointViewAdapter(Context context, GarminManager garminManager, DeviceManager deviceManager, DevicePairingCallback callback) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.callback = callback;
        this.garminManager = garminManager;
        this.deviceManager = deviceManager;
    }

    /**
     * Keeps the caller's list object rather than a copy and then redraws every row, including the
     * footer; clearRows later empties this same object.
     */
    public void setDeviceList(List<BTDevice> devices){
        this.devices = devices;
        notifyDataSetChanged();
    }

    /**
     * Empties the held list in place, leaving only the footer (0 devices + 1 = 1 row); the list
     * the caller passed to setDeviceList is emptied with it.
     */
    public void clearRows(){
        devices.clear();
        notifyDataSetChanged();
    }

    //tell the Recycler View how to get everything formatted correctly
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the item code gets the footer layout.
        if(viewType == VIEW_TYPE_ITEM) {
            View mItemView = mInflater.inflate(R.layout.device_card, parent, false);
            return new ViewHolder(mItemView);
        } else {
            View mItemView = mInflater.inflate(R.layout.device_card_end_of_list, parent, false);
            return new DeviceInsertionPointViewAdapter.FooterViewHolder(mItemView);
        }

    }

    /**
     * Links to the different viewholders necessary for the RecyclerView to function. Calls to the viewholder to set
     * the data to be displayed; the last row is the footer for a missing device.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The footer is tested first; its text is set here and its click handler is attached in
        // bind.
        if(holder instanceof DeviceInsertionPointViewAdapter.FooterViewHolder){
            ((FooterViewHolder) holder).footerTextView.setText(context.getString(R.string.missing_device));
            ((DeviceInsertionPointViewAdapter.FooterViewHolder) holder).bind();
        } else if (holder instanceof DeviceInsertionPointViewAdapter.ViewHolder){
            // A failed lookup or bind is only logged, so the recycled row keeps whatever it showed
            // before instead of crashing the list.
            try{
                final BTDevice device = devices.get(position);
                ((DeviceInsertionPointViewAdapter.ViewHolder) holder).bind(device);
            } catch (Exception e) {
                Log.e(TAG, "onBindViewHolder: " + e.toString());
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer: three devices give four rows, and an empty or null list
        // gives the footer alone.
        return (devices != null && !devices.isEmpty()) ? devices.size() + 1 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer always follows the last device: with three devices, positions 0 to 2 are
        // items and position 3 is the footer.
        return (position == devices.size()) ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
    }


    //how to populate the RecyclerView with the necessary data. Declares all device card views and
    // defines the click listeners
    class ViewHolder extends RecyclerView.ViewHolder{
        LinearLayout card;
        ImageView image;
        TextView name;
        TextView battery;
        TextView connection;
        TextView deviceType;
        LinearLayout seeMoreHolder;
        LinearLayout seeMoreTap;
        ImageView seeMoreIcon;
        TextView seeMoreText;
        ImageView forgetDevice;
        /**
         * Expanded state of the see-more block, set false only in the constructor; bind does not
         * reset it, so a recycled holder carries over the state it had for its previous device.
         */
        boolean showMore;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            showMore = false;
            //link everything to the necessary info
            card = itemView.findViewById(R.id.ll_active_card);
            image = itemView.findViewById(R.id.iv_device_image);
            name = itemView.findViewById(R.id.tv_device_name);
            battery = itemView.findViewById(R.id.tv_device_battery);
            connection = itemView.findViewById(R.id.tv_device_connection_strength);
            deviceType = itemView.findViewById(R.id.tv_device_type);

            seeMoreHolder = itemView.findViewById(R.id.ll_see_more_data_group);
            seeMoreTap = itemView.findViewById(R.id.ll_see_more);
            seeMoreIcon = itemView.findViewById(R.id.iv_see_more);
            seeMoreText = itemView.findViewById(R.id.tv_see_more);
            forgetDevice = itemView.findViewById(R.id.iv_forget_device);
        }

        /**
         * Name and signal strength are always set. The type label, battery text and image depend
         * on the device type, and the click handlers are replaced on every bind.
         */
        public void bind(final BTDevice device){
            //name is the only thing we are guaranteed to have
            name.setText(device.name);
            //now we print it because rssi is always an int
            connection.setText(String.format(Locale.US, "%d dBm", device.rssi));



            //set the initial values to not show the see more block
            seeMoreTap.setVisibility(View.GONE);
            // An untyped device asks the host for its type and stores the answer on the device, so
            // later binds of the same object skip the lookup. If the host returns null, the
            // type-specific views keep what the recycled row last showed.
            if(device.type == null){
                device.type = callback.getDeviceType(device);
            }
            //fill out remaining data
            if(device.type != null) {
                // Labels are picked by numeric type code: 0 and 1 share the rangefinder label and
                // unknown codes fall to the accessory label. Code 7 sets no battery text, so the
                // row keeps its previous battery value.
                switch (device.type.deviceType) {
                    case 0:
                    case 1:
                        battery.setText("100%");
                        seeMoreTap.setVisibility(View.GONE);
                        deviceType.setText(context.getString(R.string.device_type_rangefinder));
                        break;
                    case 2:
                        battery.setText("100%");
                        deviceType.setText(context.getString(R.string.device_type_scope));
                        break;
                    case 4:
                        battery.setText("100%");
                        deviceType.setText(context.getString(R.string.device_type_chronograph));
                        image.setImageDrawable(context.getDrawable(R.mipmap.ic_speedtracker_logo));
                        break;
                    case 6:
                        battery.setText("100%");
                        seeMoreTap.setVisibility(View.GONE);
                        deviceType.setText(context.getString(R.string.device_type_watch));
                        break;
                    case 3:
                        battery.setText("100%");
                        deviceType.setText(context.getString(R.string.device_type_thermal));
                        break;
                    case 7:
                        deviceType.setText(context.getString(R.string.kestrel_weathermeter));
                        //setImage
                        image.setImageDrawable(AppCompatResources.getDrawable(context, R.mipmap.id_white_kestrel));
                        break;
                    default:
                        battery.setText("100%");
                        seeMoreTap.setVisibility(View.GONE);
                        deviceType.setText(context.getString(R.string.device_type_accessory));
                        break;
                }

                // Called after the switch, so any image it sets overrides the drawables chosen in
                // cases 4 and 7.
                DeviceListActivity.setImage(garminManager, deviceManager, context, device, image);
            }

            // A tap anywhere on the card asks the host to pair with this device.
            card.setOnClickListener(new HapticOnClickListener(view -> {
                callback.pairDevice(device);
            }));

            //setup the see more listener
            seeMoreTap.setOnClickListener(new HapticOnClickListener(v -> {
                // Flips the holder's flag, then matches the block's visibility, label and arrow
                // icon to the new state.
                showMore = !showMore;
                if(showMore){
                    seeMoreHolder.setVisibility(View.VISIBLE);
                    seeMoreText.setText(context.getString(R.string.subtitle_see_less));
                    seeMoreIcon.setImageResource(R.drawable.ic_arrow_up_dark);
                } else {
                    seeMoreHolder.setVisibility(View.GONE);
                    seeMoreText.setText(context.getString(R.string.subtitle_see_more));
                    seeMoreIcon.setImageResource(R.drawable.ic_arrow_down_dark);
                }
            }));

            // The icon only opens a popup menu; the device is forgotten only when the chosen
            // item's title equals "Forget", ignoring case.
            forgetDevice.setOnClickListener(new HapticOnClickListener( v -> {
                final PopupMenu popupMenu = new PopupMenu(context, v);

                popupMenu.getMenuInflater().inflate(R.menu.forget_option, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(item -> {
                    // The menu item is identified by its title text, not by its id.
                    if(item.getTitle().toString().equalsIgnoreCase("Forget")){
                        callback.forgetDevice(device);
                        popupMenu.dismiss();
                    }

                    // Returning false tells PopupMenu the click was not consumed, for every item.
                    return false;
                });

                popupMenu.show();
            }));

        }
    }

    /**
     * Trailing row shown after all devices, even when the list is empty.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView footerTextView;
        LinearLayout row;

        FooterViewHolder(View itemView) {
            super(itemView);
            footerTextView = itemView.findViewById(R.id.tv_end_of_text);
            row = itemView.findViewById(R.id.ll_missing_device);
        }

        public void bind(){
            // Re-attached on each bind, replacing any listener left on a recycled footer.
            row.setOnClickListener(new HapticOnClickListener(view -> {
                callback.launchMissingDevice();
            }));
        }
    }
}
