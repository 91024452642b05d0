/*
 * Shows the user's reviews as visit cards with the playground name, date, star rating and review
 * text, and opens the reviewed playground's details on tap. onBindViewHolder fills each card from
 * the Review at its position. It keeps the playground id in the card's tag, which the click
 * listener reads back to build the DetailsActivity intent.
 */
package app.playground.ui;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvazo.R;
import com.lanvazo.activities.DetailsActivity;
import com.lanvazo.Review;

import java.util.ArrayList;

public class VisitAdapter extends RecyclerView.Adapter<VisitAdapter.VisitViewHolder> {

    public static class VisitViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;

        public VisitViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                }
            });
            card = itemView.findViewById(R.id.visit_card);
        }

        public CardView getCard() {
            return card;
        }
    }
    private final ArrayList<Review> visits;

    public VisitAdapter(ArrayList<Review> visits) {
        this.visits = visits;
    }

    @Override
    public int getItemCount() {
        return visits.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VisitViewHolder holder, final int position) {
        final Review visit = visits.get(position);
        TextView playgroundTextView = holder.getCard().findViewById(R.id.visit_playground);
        TextView dateTextView = holder.getCard().findViewById(R.id.visit_date);
        RatingBar ratingBar = holder.getCard().findViewById(R.id.visit_rating);
        TextView reviewTextView = holder.getCard().findViewById(R.id.visit_review);

        ViewGroup.LayoutParams lp = holder.getCard().getLayoutParams();
        playgroundTextView.setText(visit.getName());
        // Uses the long date pattern for the card context's locale, so the same date reads
        // differently under other language settings.
        dateTextView.setText(DateFormat.getLongDateFormat(holder.card.getContext()).format(visit.getDate()));
        reviewTextView.setText(visit.getReview());
        // Read back in the click listener below; set on each bind so a recycled card opens the
        // playground it now shows.
        holder.card.setTag(visit.playground_id);
        // The rating is stored as text, so "4.5" sets a rating of 4.5. Text that is not a number
        // makes parseFloat throw NumberFormatException.
        ratingBar.setRating(Float.parseFloat(visit.getRating()));

        holder.getCard().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // open the details of the visited playground
                Intent intent = new Intent(holder.getCard().getContext(), DetailsActivity.class);
                // Sent as an int extra named playground_id, parsed from the tag's string form.
                intent.putExtra("playground_id", Integer.parseInt(holder.card.getTag().toString()));
                holder.getCard().getContext().startActivity(intent);
            }
        });
        holder.getCard().setLayoutParams(lp);
    }

    @NonNull
    @Override
    public VisitAdapter.VisitViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.visit_card, parent, false);
        return new VisitViewHolder(view);
    }
}
