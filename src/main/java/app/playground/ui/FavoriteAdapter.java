/*
 * Lists favorite playgrounds as cards, each with a name that opens the details screen, a share
 * button and a remove button. onBindViewHolder stores the playground id in the card's tag and
 * wires the three click handlers. openDetails and removeFavorite read the id back from that tag at
 * click time, so they act on whichever record the recycled card currently shows. Removal is handed
 * to the FavoriteRemoveListener given to the constructor, and the adapter never changes its
 * favorites list itself.
 */
package app.playground.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvazo.R;
import com.lanvazo.activities.DetailsActivity;
import com.lanvazo.PlaygroundRecord;
import com.lanvazo.PlaygroundUtils;

import java.util.ArrayList;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder> {

    /**
     * Receives the id of the playground whose remove button was tapped; updating the list and
     * refreshing the adapter are left to the implementer.
     */
    public interface FavoriteRemoveListener {
        void onRemoveFavorite(int playgroundId);
    }

    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this::onItemClick);
            card = itemView.findViewById(R.id.favorite_card);
        }

        private void onItemClick(View v) {
            int pos = getAdapterPosition();
        }

        public CardView getCard() {
            return card;
        }
    }
    private final ArrayList<PlaygroundRecord> favorites;
    FavoriteRemoveListener listener;

    public FavoriteAdapter(ArrayList<PlaygroundRecord> favorites, FavoriteRemoveListener listener) {
        this.favorites = favorites;
        this.listener = listener;
    }

    /**
     * Passes the id as an int extra named playground_id. The tag is turned back into a number
     * through its string form, so it must hold a value that parses as an int.
     */
    private static void openDetails(FavoriteViewHolder holder, View v) {
        Intent intent = new Intent(holder.getCard().getContext(), DetailsActivity.class);
        intent.putExtra("playground_id", Integer.parseInt(holder.card.getTag().toString()));
        holder.getCard().getContext().startActivity(intent);
    }

    /**
     * Starts an ACTION_SEND intent with plain text: the name on the first line, then the link
     * built by PlaygroundUtils.getPGBLink from the name, slug and coordinates.
     */
    private static void shareFavorite(PlaygroundRecord favorite, View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                    favorite.getName() + "\n" +
                            PlaygroundUtils.getPGBLink(favorite.getName(), favorite.getSlug(), favorite.latitude, favorite.longitude));
        sendIntent.setType("text/plain");
        v.getContext().startActivity(sendIntent);
    }

    /**
     * Parses the id from the card tag in the same way as openDetails and passes it to the
     * listener.
     */
    private void removeFavorite(FavoriteViewHolder holder, View v) {
        int playgroundId = Integer.parseInt(holder.card.getTag().toString());
        this.listener.onRemoveFavorite(playgroundId);
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteViewHolder holder, final int position) {
        final PlaygroundRecord favorite = favorites.get(position);
        TextView textView = holder.getCard().findViewById(R.id.favorite_playground_name);
        ImageView shareImageView = holder.getCard().findViewById(R.id.share_favorite);
        ImageView removeImageView = holder.getCard().findViewById(R.id.remove_favorite);

        ViewGroup.LayoutParams lp = holder.getCard().getLayoutParams();

        textView.setText(favorite.getName());
        // Set on every bind so a recycled card never keeps the previous record's id.
        holder.card.setTag(favorite.playground_id);

        textView.setOnClickListener(view -> openDetails(holder, view));
        // The share handler captures the record itself rather than the tag, since it needs the
        // name, slug and coordinates.
        shareImageView.setOnClickListener(view -> shareFavorite(favorite, view));
        removeImageView.setOnClickListener(view -> removeFavorite(holder, view));

        holder.getCard().setLayoutParams(lp);
    }

    @NonNull
    @Override
    public FavoriteAdapter.FavoriteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.favorite_card, parent, false);
        return new FavoriteViewHolder(view);
    }
}
