/*
 * Shows a list of QR-scanner actions grouped under section headers in a RecyclerView, with each
 * row tied to a QrCodeScannerHelper.TYPE. getItemViewType returns the row's TYPE id.
 * onCreateViewHolder turns that id back into a TYPE to pick either the header layout or the item
 * layout. onBindViewHolder then fills the title and, depending on the type, either the header
 * description or an icon glyph with its colour. Each holder keeps its Data and forwards clicks on
 * its whole row to the listener given to the constructor.
 */
package com.dalmeria.inevent.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;

public class AccessControllerAdapter extends BaseRecyclerAdapter<AccessControllerAdapter.Data, AccessControllerAdapter.ViewHolder> {
    /**
     * Listener handed to every ViewHolder in onCreateViewHolder; it is fixed at construction, so
     * every row reports clicks to the same object.
     */
    private OnClickListener onClickListener;

    public AccessControllerAdapter(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * One row: its type picks the layout and the icon, its title is always shown, and its
     * description is read only for SECTION_HEADER rows.
     */
    public static class Data {
        public QrCodeScannerHelper.TYPE type;
        public String title, description;

        public Data(QrCodeScannerHelper.TYPE type, String title, String description) {
            this.type = type;
            this.title = title;
            this.description = description;
        }
    }

    @Override
    public AccessControllerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rootView;

        // viewType is the id returned by getItemViewType, so the RecyclerView keeps a separate
        // recycling pool for each TYPE; only SECTION_HEADER rows get the header layout.
        if (QrCodeScannerHelper.TYPE.parseId(viewType) == QrCodeScannerHelper.TYPE.SECTION_HEADER) {
            rootView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.adapter_access_controller_section_header, viewGroup, false);
        } else {
            rootView = LayoutInflater.
                    from(viewGroup.getContext()).
                    inflate(R.layout.adapter_access_controller, viewGroup, false);
        }

        return new ViewHolder(rootView, onClickListener);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);

        // The holder stores its Data because the click callback receives only the holder and reads
        // the tapped action from it.
        holder.data = data;

        switch (data.type) {
            case SECTION_HEADER:
                holder.title.setText(data.title);

                // A header's description must not be null. An empty string hides the line with
                // GONE, and VISIBLE is set again because a recycled header view may have been
                // hidden before.
                if (data.description.equals("")) {
                    holder.description.setVisibility(View.GONE);
                } else {
                    holder.description.setVisibility(View.VISIBLE);
                    holder.description.setText(data.description);
                }
                break;

            case SPONSOR:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);
                break;

            case BADGE_PRINT:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_print, R.color.qrcodeselector_general);
                break;

            case BADGE_PRINT_SETTINGS:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_settings, R.color.qrcodeselector_general);
                break;

            case SELF_SERVICE_CHECK_IN:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_check, R.color.qrcodeselector_general);
                break;

            case CHECK_IN_ACTIVITY:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_event_available, R.color.qrcodeselector_in);
                break;

            case CHECK_OUT_ACTIVITY:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_event_busy, R.color.qrcodeselector_out);
                break;

            case CHECK_IN_EVENT:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_add_circle, R.color.qrcodeselector_in);
                break;

            case CHECK_OUT_EVENT:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_remove_circle, R.color.qrcodeselector_out);
                break;

            case GENERIC:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);
                break;

            case ACCESS_CONTROL:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_equalizer, R.color.qrcodeselector_general);
                break;

            case OFFLINE_SYNC:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_sync, R.color.qrcodeselector_general);
                break;

            case NFC_SYNC:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_nfc, R.color.qrcodeselector_general);
                break;

            case LOGIN:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_assignment_ind, R.color.qrcodeselector_general);
                break;

            case LOGOUT:
                holder.title.setText(data.title);
                setIcon(holder, R.string.md_exit_to_app, R.color.infoBoxRed);
                break;

            // Types without a case get only their title, and their icon stays as the layout
            // defines it, since views in that type's pool never pass through setIcon.
            default:
                holder.title.setText(data.title);
                break;
        }
    }

    /**
     * icon is a string resource holding the glyph text, and colour is a colour resource; the null
     * check lets a layout with no icon view pass through without effect.
     */
    private void setIcon(ViewHolder viewHolder, int icon, int colour) {
        if (viewHolder.icon != null) {
            viewHolder.icon.setText(icon);
            viewHolder.icon.setTextColor(ContextCompat.getColor(viewHolder.icon.getContext(), colour));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the TYPE's id rather than a position-based value; onCreateViewHolder depends on
        // TYPE.parseId mapping it back to the same TYPE.
        return dataList.get(position).type.getId();
    }

    /**
     * The whole row view is the click target, and onClick passes the holder itself so the listener
     * can read holder.data.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public TextView icon, title, description;
        public Data data;

        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
            super(rootView);
            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;
            // findViewById returns null for ids missing from the inflated layout, which is why
            // setIcon checks icon; title must exist in both layouts because every bind sets it.
            this.icon = (TextView) rootView.findViewById(R.id.icon);
            this.title = (TextView) rootView.findViewById(R.id.title);
            this.description = (TextView) rootView.findViewById(R.id.description);
        }

        @Override
        public void onClick(View v) {
            onClickListener.onItemClick(v, this);
        }
    }

    /**
     * Reads the action type at a position straight from the list; the position must be in range.
     */
    public QrCodeScannerHelper.TYPE getType(int pos) {
        return dataList.get(pos).type;
    }

}
