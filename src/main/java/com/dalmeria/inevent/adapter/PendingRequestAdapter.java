/*
 * Shows one row per PendingRequestsActivity.Report, with the module name and its pending, synced
 * and total counts. onBindViewHolder shortens the module's class name to its simple name. Missing
 * counts are shown as 0, and the total is synced plus pending.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.R;

public class PendingRequestAdapter extends BaseRecyclerAdapter<PendingRequestsActivity.Report, PendingRequestAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtModule;
        public TextView txtPending;
        public TextView txtSync;
        public TextView txtTotal;

        public ViewHolder(View view) {
            super(view);

            txtModule = (TextView) view.findViewById(R.id.txtModule);
            txtPending = (TextView) view.findViewById(R.id.txtPending);
            txtSync = (TextView) view.findViewById(R.id.txtSync);
            txtTotal = (TextView) view.findViewById(R.id.txtTotal);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_pending_request, parent, false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PendingRequestsActivity.Report report = dataList.get(position);

        String clazz = report.getModule();
        // Keeps the part after the last dot, then the part after the last "$". For example,
        // "a.b.Outer$Inner" becomes "Inner". The "$" step runs only if the name had a dot. The
        // split patterns escape "." and "$" because both are regex metacharacters.
        if (clazz.contains(".")) {
            String[] tokens = clazz.split("\\.");
            clazz = tokens[tokens.length - 1];
            if (clazz.contains("$")) {
                tokens = clazz.split("\\$");
                clazz = tokens[tokens.length - 1];
            }
        }

        holder.txtModule.setText(clazz);
        // A null count counts as 0. For example, pending null and synced 4 give 0, 4 and a total
        // of 4.
        holder.txtPending.setText(String.valueOf(report.getTotalPending() == null ? 0 : report.getTotalPending()));
        holder.txtSync.setText(String.valueOf(report.getTotalSync() == null ? 0 : report.getTotalSync()));
        holder.txtTotal.setText(String.valueOf((report.getTotalSync() == null ? 0 : report.getTotalSync()) + (report.getTotalPending() == null ? 0 : report.getTotalPending())));
    }
}
