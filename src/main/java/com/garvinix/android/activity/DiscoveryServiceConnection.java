/*
 * Once the service binds, stores its ProjectDiscovery on the Viewer, builds a DiscoveryAdapter
 * over it, registers the adapter as an instance listener and installs it on the discovery list.
 * The adapter rebuilds a flat row list from every instance and its projects on each add, remove or
 * change, so the list follows the service. On disconnection only the Viewer's reference is
 * dropped.
 */
package com.garvinix.android.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvinix.android.model.FramerInstance;
import com.garvinix.android.model.FramerProject;
import com.garvinix.android.net.DiscoveryBinder;
import com.garvinix.android.net.InstanceListener;
import com.garvinix.android.net.ProjectDiscovery;

import java.util.ArrayList;

/**
 * Hands the bound ProjectDiscovery to the Viewer and lists the projects it finds.
 */
class DiscoveryServiceConnection implements ServiceConnection {
    private final Viewer viewer;

    DiscoveryServiceConnection(Viewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ProjectDiscovery discovery = ((DiscoveryBinder) binder).getService();
        viewer.discovery = discovery;
        DiscoveryAdapter adapter = new DiscoveryAdapter(viewer, discovery);
        discovery.addListener(adapter);
        viewer.discoveryList.setAdapter(adapter);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        viewer.discovery = null;
    }

    /**
     * A row per studio, tagged "*", followed by a row per project of that studio; a tap on a
     * project row selects it.
     */
    static class DiscoveryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements InstanceListener {
        private final Viewer viewer;
        private final ProjectDiscovery discovery;
        /**
         * Mixes FramerInstance and FramerProject entries, each instance followed by its own
         * projects, so onBindViewHolder checks the type of each row.
         */
        private final ArrayList<Object> rows = new ArrayList<>();

        DiscoveryAdapter(Viewer viewer, ProjectDiscovery discovery) {
            this.viewer = viewer;
            this.discovery = discovery;
            // Filled at construction, so instances found before the bind show at once.
            update();
        }

        private void update() {
            // Rebuilt from scratch each time: instance A with projects p and q, then B with none,
            // give rows [A, p, q, B].
            rows.clear();
            for (FramerInstance instance : discovery.getInstances()) {
                rows.add(instance);
                rows.addAll(instance.projects);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onInstanceAdded(FramerInstance instance) {
            update();
        }

        @Override
        public void onInstanceRemoved(FramerInstance instance) {
            update();
        }

        @Override
        public void onInstanceChanged(FramerInstance instance) {
            update();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // An empty anonymous subclass, since ViewHolder is abstract and no extra fields are
            // needed; every row uses the same platform layout.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView text = (TextView) holder.itemView;
            Object row = rows.get(position);
            if (row instanceof FramerInstance) {
                text.setText(((FramerInstance) row).name);
                text.setTag("*");
                // Rows are recycled, so tag and listener are reset in both branches, or a studio
                // row could keep a project's click.
                text.setOnClickListener(null);
            } else {
                final FramerProject project = (FramerProject) row;
                text.setText(project.handle);
                text.setTag(null);
                text.setOnClickListener(v -> viewer.onProjectSelected(project));
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
