/*
 * Binds a list of Nominee objects to nominee_row rows. Each holder finds its three views once,
 * onBindViewHolder fills them from the nominee at that position, and taps go to the
 * NomineeListener given at construction. The list is held by reference, so the row count and
 * contents follow it.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import lanvivel.commons.R;

/**
 * The rows of a panic's list of people: picture, name, distance to the person in panic and whether
 * they move. Tapping a row tells the listener.
 */
public class NomineeAdapter extends RecyclerView.Adapter<NomineeAdapter.NomineeViewHolder> {
    private ArrayList<Nominee> nominees;
    private final NomineeListener listener;

    public NomineeAdapter(ArrayList<Nominee> nominees, NomineeListener listener) {
        this.nominees = nominees;
        this.listener = listener;
    }

    /**
     * Replaces the list that backs the rows; RecyclerView redraws only after the caller notifies
     * the adapter of the change.
     */
    public void setNominees(ArrayList<Nominee> nominees) {
        this.nominees = nominees;
    }

    @Override
    public NomineeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NomineeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.nominee_row, parent, false));
    }

    @Override
    public void onBindViewHolder(NomineeViewHolder holder, int position) {
        final Nominee nominee = nominees.get(position);
        ImageLoader.loadImage(holder.itemView.getContext(), holder.photo, nominee.getPhotoUrl(), R.drawable.profile_pic_default);
        holder.name.setText(nominee.getUserName());
        // Distance is stored in metres and shown in kilometres with two decimals; Locale.US keeps
        // the separator a dot, so 1534 m reads "1.53 kms, " followed by the status.
        holder.details.setText(String.format(Locale.US, "%.2f kms, %s", nominee.getDistance() / 1000.0f, nominee.getStatus()));
        // The listener is set again on each bind, so a recycled row reports the nominee it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNomineeSelected(nominee);
            }
        });
    }

    @Override
    public int getItemCount() {
        return nominees.size();
    }

    static class NomineeViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name;
        final TextView details;

        NomineeViewHolder(View row) {
            super(row);
            photo = (ImageView) row.findViewById(R.id.nominee_photo_iv);
            name = (TextView) row.findViewById(R.id.nominee_name_tv);
            details = (TextView) row.findViewById(R.id.nominee_details_tv);
        }
    }
}
