/*
 * Fills a RecyclerView grid from the SERIES table. The adapter maps a row position to a tile's
 * title, image and click target, and ColumnGridLayoutManager lays the tiles out in a column count
 * read from resources. Each SERIES row must hold the screen class, the title string id and the
 * drawable id in that order, because binding casts the entries by index.
 */
package com.jalrorex.eltohamy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The app's start: one tile per series in a grid; a tile opens that series' player screen.
 */
public class LauncherActivity extends MenuActivity {
    /** Each series' screen, title and tile image, in the order the grid shows them. */
    static final Object[][] SERIES = {
            {Audioplayer_1612644232_8573c8102f.class, R.string.Audioplayer_1612644232_8573c8102f_title, R.drawable.tile_1},
            {Audioplayer_1612646075_2f0796711d.class, R.string.Audioplayer_1612646075_2f0796711d_title, R.drawable.tile_2},
            {Audioplayer_1612647521_4f465a61d0.class, R.string.Audioplayer_1612647521_4f465a61d0_title, R.drawable.tile_3},
            {Audioplayer_1612643112_92408a4cb0.class, R.string.Audioplayer_1612643112_92408a4cb0_title, R.drawable.tile_4},
            {Audioplayer_1612643780_cb15142a2a.class, R.string.Audioplayer_1612643780_cb15142a2a_title, R.drawable.tile_5},
            {Audioplayer_1612645794_3d534331ac.class, R.string.Audioplayer_1612645794_3d534331ac_title, R.drawable.tile_6},
            {Audioplayer_1612646712_c299b113a4.class, R.string.Audioplayer_1612646712_c299b113a4_title, R.drawable.tile_7},
            {Audioplayer_1612646935_21885bd0cc.class, R.string.Audioplayer_1612646935_21885bd0cc_title, R.drawable.tile_8},
            {Audioplayer_1612647250_7639289a73.class, R.string.Audioplayer_1612647250_7639289a73_title, R.drawable.tile_9},
            {Audioplayer_1612644567_026c727afe.class, R.string.Audioplayer_1612644567_026c727afe_title, R.drawable.tile_10},
            {Audioplayer_1612647771_2623afb7bc.class, R.string.Audioplayer_1612647771_2623afb7bc_title, R.drawable.tile_11},
            {Audioplayer_1612645466_6388bb2fa9.class, R.string.Audioplayer_1612645466_6388bb2fa9_title, R.drawable.tile_12},
            {Audioplayer_Activity.class, R.string.Audioplayer_Activity_title, R.drawable.tile_13},
            {AudioplayerActivity.class, R.string.AudioplayerActivity_title, R.drawable.tile_14},
            {Audioplayer_1612648028_10a1cdc55e.class, R.string.Audioplayer_1612648028_10a1cdc55e_title, R.drawable.tile_15},
    };

    /**
     * Holds a tile's image and title views, so rebinding a recycled tile needs no view lookups.
     */
    private static final class Tile extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        Tile(View view) {
            super(view);
            image = view.findViewById(R.id.tile_image);
            title = view.findViewById(R.id.tile_title);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        RecyclerView grid = findViewById(R.id.series_grid);
        // The column count comes from an integer resource, so it can vary with the device's
        // resource qualifiers.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.series_columns)));
        grid.setAdapter(new RecyclerView.Adapter<Tile>() {
            @Override
            public Tile onCreateViewHolder(ViewGroup parent, int viewType) {
                // The view is inflated with the parent, for its layout params, but not attached,
                // because RecyclerView attaches it itself.
                return new Tile(getLayoutInflater().inflate(R.layout.series_tile, parent, false));
            }

            @Override
            public void onBindViewHolder(Tile tile, int position) {
                // Declared final so the click listener below can capture the row.
                final Object[] series = SERIES[position];
                // The Integer cast unboxes to int, which selects setText's string-resource
                // overload.
                tile.title.setText((Integer) series[1]);
                // Glide loads the drawable resource into the tile's image and ties the request to
                // this activity's lifecycle.
                Glide.with(LauncherActivity.this).load((Integer) series[2]).into(tile.image);
                // The listener is set on every bind because a recycled holder may now show a
                // different series.
                tile.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's class is launched by an explicit intent. For example, position
                        // 12 opens Audioplayer_Activity.
                        startActivity(new Intent(LauncherActivity.this, (Class<?>) series[0]));
                    }
                });
            }

            @Override
            public int getItemCount() {
                // One tile per SERIES row, fifteen in all.
                return SERIES.length;
            }
        });
    }
}
