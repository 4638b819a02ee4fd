package com.obnevo.puzzlefeedblind.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.util.Tools;
import com.warkiz.tickseekbar.TickSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PuzzleCardAdapter extends RecyclerView.Adapter<PuzzleCardAdapter.ViewHolder> {
    private ArrayList<CardPageElementItem> itemList;
    private OnItemClickListener mOnItemClickListener;

    public PuzzleCardAdapter(ArrayList<CardPageElementItem> itemList) {
        // The list is copied, so later changes through this adapter do not alter the caller's
        // list, and vice versa.
        this.itemList = new ArrayList<>(itemList);
    }

    /**
     * Animates maxLines down to the given limit over 200 ms.
     */
    private void collapseTextView(TextView textView, int collapsedMaxLines) {
        ObjectAnimator animation = ObjectAnimator.ofInt(textView, "maxLines", collapsedMaxLines);
        animation.setDuration(200).start();
    }

    /**
     * Animates maxLines up to the text's current line count over 200 ms.
     */
    private void expandTextView(TextView textView) {
        ObjectAnimator animation = ObjectAnimator.ofInt(textView, "maxLines", textView.getLineCount());
        animation.setDuration(200).start();
    }

    public void addItemData(CardPageElementItem data) {
        itemList.add(data);
        notifyItemInserted(itemList.size() - 1);
    }

    public void clearItemData() {
        itemList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty one.
        return itemList == null ? 0 : itemList.size();
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    public CardPageElementItem getItemValue(int index) {
        return itemList.get(index);
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type selects the holder: 1 is a puzzle card, 2 a native ad, 3 a progress
        // row.
        return itemList.get(position).getType();
    }

    public void insertItemData(CardPageElementItem data, int index) {
        itemList.add(index, data);
        // The index must be between 0 and the list size, inclusive. Later items shift one place
        // down.
        notifyItemInserted(index);
    }

    public void removeItemData(CardPageElementItem data) {
        int index = itemList.indexOf(data);
        itemList.remove(data);
        // A card that is no longer in the list, such as the progress row after setItemData,
        // removes no row.
        if (index != -1)
            notifyItemRemoved(index);
    }

    public void setItemData(ArrayList<CardPageElementItem> itemArrayList) {
        int oldSize = itemList.size();
        itemList.clear();
        itemList.addAll(itemArrayList);
        // oldSize is read before clear() because the removal notice needs the old row count. For
        // example, with 4 old rows and 6 new ones, rows 0 to 3 are reported removed and rows 0 to
        // 5 inserted.
        notifyItemRangeRemoved(0, oldSize);
        notifyItemRangeInserted(0, itemList.size());
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void sortItemsByDropChance() {
        Collections.sort(itemList, new Comparator<CardPageElementItem>() {
            @Override
            public int compare(CardPageElementItem o1, CardPageElementItem o2) {
                // Drop chances are scaled by 1000 and truncated, so chances closer than 0.001
                // compare equal and fall back to name order. For example, 0.2504 and 0.2509 both
                // become 250, while 0.251 becomes 251 and sorts after them.
                int o1i = (int) (o1.getDropChance() * 1000);
                int o2i = (int) (o2.getDropChance() * 1000);

                if (o1i == o2i) {
                    // # sort by name;
                    return o1.getFullName().compareToIgnoreCase(o2.getFullName());
                } else {
                    // A positive difference puts o1 after o2, so cards sort by ascending drop
                    // chance.
                    return o1i - o2i;
                }
            }
        });
        // Sorting can move any row, so the whole list is refreshed instead of single positions.
        notifyDataSetChanged();
    }

    public void updateItem(CardPageElementItem item) {
        // indexOf matches items by equals(). An item that is not in the list triggers no refresh.
        int index = itemList.indexOf(item);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, CardPageElementItem cardPageObject, int position);
    }

    public static class ProgressViewHolder extends ViewHolder implements View.OnClickListener {
        public ProgressBar mProgress;

        public ProgressViewHolder(View view) {
            super(view);
            mProgress = (ProgressBar) view.findViewById(R.id.pbar);
        }

        @Override
        public void onClick(View view) {

        }
    }
    public static class NativeAdViewHolder extends ViewHolder implements View.OnClickListener {
        public NativeAdViewHolder(View view) {
            super(view);

        }

        @Override
        public void onClick(View view) {

        }
    }
    public static class PuzzleViewHolder extends ViewHolder implements View.OnClickListener {
        public View mParentRippleLayout;
        public LinearLayout mTopLayout;
        public ImageView mPuzzleIcon;
        public ImageView mLikeIcon;
        public TextView mPuzzleTittle;
        public TextView mPuzzleDescription;
        public TextView mPuzzleStatus;
        public TextView mPuzzleNumberID;
        public AppCompatButton mPuzzleDifficultyButtonTittle;
        public AppCompatButton mBtnUp;
        public AppCompatButton mBtnDown;
        public AppCompatButton mBtnSkip;
        public AppCompatButton mBtnDifficultyBottom;

        public LinearLayout mPuzzleDifficultyLayout;
        public TextView mPuzzleDifficultyLabel;
        public TextView mPuzzleDifficultyText;
        public View mThumbsUpLayout;
        public View mThumbsDiffLayout;
        public TickSeekBar mDifficultyTicker;
        public TextView mAddBonusText;

        public PuzzleViewHolder(View view) {
            super(view);
            mTopLayout = (LinearLayout) view.findViewById(R.id.card_top_layout);
            mParentRippleLayout = view.findViewById(R.id.lyt_parent_top);
            mPuzzleIcon =  view.findViewById(R.id.card_icon);
            mPuzzleTittle =  view.findViewById(R.id.card_title);
            mPuzzleDescription =  view.findViewById(R.id.card_description);
            mPuzzleStatus =  view.findViewById(R.id.card_status);
            mPuzzleNumberID = view.findViewById(R.id.puzzle_id);
            mPuzzleDifficultyButtonTittle = view.findViewById(R.id.bt_difficulty);
            mPuzzleDifficultyLayout = view.findViewById(R.id.card_difficulty_line);
            mPuzzleDifficultyLabel = view.findViewById(R.id.card_difficulty_label);
            mPuzzleDifficultyText = view.findViewById(R.id.card_difficulty_text);
            mThumbsUpLayout = view.findViewById(R.id.thumbs_up);
            mLikeIcon = view.findViewById(R.id.like_icon);
            mAddBonusText = view.findViewById(R.id.add_bonus_value);
            mThumbsDiffLayout = view.findViewById(R.id.lyt_difficlut);
            mDifficultyTicker = view.findViewById(R.id.diff_ticker);

            mBtnUp = view.findViewById(R.id.bt_up_puzzle);
            mBtnDown = view.findViewById(R.id.bt_down_puzzle);
            mBtnSkip = view.findViewById(R.id.bt_skip_puzzle);

            mBtnDifficultyBottom = view.findViewById(R.id.bt_difficulty_puzzle);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * This is the base class for every row holder, so binding can take a single type. It keeps the
     * context of the row's view for loading resources and opening dialogs.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Context context;

        public ViewHolder(View view) {
            super(view);
            context = view.getContext();
        }

        public Context getContext() {
            return context;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Only type 1 rows are filled in here. Ad and progress rows keep their layouts exactly as
        // inflated.
        final int type = getItemViewType(position);
        final CardPageElementItem puzzle = itemList.get(position);
        switch (type) {
            case CardPageElementItem.TYPE_PUZZLE:
                final PuzzleCardAdapter.PuzzleViewHolder puzzleHolder = (PuzzleCardAdapter.PuzzleViewHolder) holder;
                puzzleHolder.mPuzzleTittle.setText(puzzle.getFullName());
                puzzleHolder.mPuzzleDescription.setText(puzzle.getDescription());
                final Resources r = puzzleHolder.getContext().getResources();
                puzzleHolder.mPuzzleDescription.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView text = (TextView) v;
                        // A tap on the description expands it only when accessibility is off, the
                        // text is still held at two lines and it has more than two. In every other
                        // case, including any later tap once maxLines is no longer 2, the tap acts
                        // as a card click.
                        if (!Settings.isAccessibilityEnabled() && text.getMaxLines() == 2 && text.getLineCount() > 2) {
                            expandTextView(text);
                        } else {
                            if (mOnItemClickListener != null) {
                                // The position passed on is the one captured at bind time. It
                                // stays the same until the row is bound again.
                                mOnItemClickListener.onItemClick(v, puzzle, position);
                            }
                        }
                    }
                });
                puzzleHolder.mPuzzleIcon.setImageResource(puzzle.icon);
                puzzleHolder.mPuzzleStatus.setText(puzzle.getStatusString(holder.getContext()));
                // The number is shown only for a positive id with status 1. Any other card shows
                // "..." as a placeholder.
                if (puzzle.id() > 0 && puzzle.getStatus() == 1) {
                    puzzleHolder.mPuzzleNumberID.setText(puzzle.id() + "");

                    // The spoken text is the "puzzle number" string followed directly by the id,
                    // with no separator between them.
                    puzzleHolder.mPuzzleNumberID.setContentDescription(
                            puzzleHolder.getContext().getResources().getString(R.string.puzzle_number) + puzzle.id());

                } else {
                    puzzleHolder.mPuzzleNumberID.setText("...");
                    puzzleHolder.mPuzzleNumberID.setContentDescription(null);
                }

                // Difficulty controls are handled only in the visually impaired theme. Puzzles
                // with at most one difficulty level hide them entirely.
                if (Settings.isThemeVisuallyImpired()) {
                    if (puzzle.getPuzzleObject().getNumberOfDifficultyLevels() <= 1) {
                        puzzleHolder.mPuzzleDifficultyLayout.setVisibility(View.GONE);
                        puzzleHolder.mBtnDifficultyBottom.setVisibility(View.GONE);

                    } else {
                        puzzleHolder.mPuzzleDifficultyLayout.setVisibility(View.VISIBLE);

                        final String text = puzzle.getDifficultyString(puzzleHolder.getContext());
                        puzzleHolder.mPuzzleDifficultyButtonTittle.setText(text);
                        puzzleHolder.mPuzzleDifficultyText.setText(text);
                        View.OnClickListener listener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                DialogHelper.showDifficultSimpleDialog(puzzleHolder.getContext(), puzzle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only a "which" above zero changes the difficulty. The
                                        // standard dialog buttons use negative values, so they
                                        // leave it unchanged.
                                        if (which > 0) {
                                            puzzle.setDifficulty(which);
                                            if (puzzleHolder.getContext() instanceof PuzzleFeedActivity) {
                                                // The reload runs on its own thread and only when
                                                // the card's context is a PuzzleFeedActivity. For
                                                // any other context the new difficulty is set on the
                                                // item but the card is not refreshed.
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        PuzzleFeedActivity activity = (PuzzleFeedActivity) (puzzleHolder.getContext());
                                                        PuzzleDataLoader.updateSingleObject(activity, puzzle, PuzzleCardAdapter.this);
                                                    }
                                                }, "Update card item after diff change").start();
                                            }
                                        }
                                    }
                                });
                            }
                        };

                        if (Settings.isAccessibilityEnabled()) {
                            puzzleHolder.mPuzzleDifficultyButtonTittle.setVisibility(View.GONE);
                            puzzleHolder.mPuzzleDifficultyText.setVisibility(View.VISIBLE);
                            puzzleHolder.mBtnDifficultyBottom.setVisibility(View.VISIBLE);
                            puzzleHolder.mBtnDifficultyBottom.setOnClickListener(listener);
                        } else {
                            // The label is read out as the word for difficulty, a period, and then
                            // the current difficulty text.
                            puzzleHolder.mPuzzleDifficultyLabel.setContentDescription(r.getString(R.string.difficulty) + "." + text);
                            puzzleHolder.mPuzzleDifficultyText.setVisibility(View.VISIBLE);
                            puzzleHolder.mPuzzleDifficultyButtonTittle.setVisibility(View.VISIBLE);
                            puzzleHolder.mBtnDifficultyBottom.setVisibility(View.VISIBLE);
                            puzzleHolder.mBtnDifficultyBottom.setOnClickListener(listener);

                            puzzleHolder.mPuzzleDifficultyButtonTittle.setOnClickListener(listener);
                            puzzleHolder.mPuzzleDifficultyButtonTittle.setVisibility(View.GONE);
                        }
                    }
                }

                puzzleHolder.mAddBonusText.setText(puzzle.getAddBonusTextValue());

                puzzleHolder.mParentRippleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(v, puzzle, position);
                        }
                    }
                });

                puzzleHolder.mTopLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(v, puzzle, position);
                        }
                    }
                });

                // The ticker is disabled so it only displays the value and is changed through the
                // dialog. Alpha is set back to 1 so it keeps full opacity after being disabled.
                puzzleHolder.mDifficultyTicker.setEnabled(false);
                puzzleHolder.mDifficultyTicker.setAlpha(1);
                puzzleHolder.mThumbsDiffLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.showDifficultDialog(holder.getContext(), puzzleHolder.mThumbsDiffLayout,
                                puzzleHolder.mDifficultyTicker.getTickCount(), puzzleHolder.mDifficultyTicker.getProgress(),
                                new OnValueChangeListener() {
                                    @Override
                                    public void valueChange(int newValue) {
                                        puzzleHolder.mDifficultyTicker.setProgress(newValue);
                                        // Integer division maps the ticker value to a bonus in
                                        // steps of five. Values 0 to 4 give 5, 10 gives 7 and 12
                                        // gives 7.
                                        puzzle.setAddBonusValue(newValue / 5 + 5);
                                        puzzleHolder.mAddBonusText.setText(puzzle.getAddBonusTextValue());
                                    }
                                });
                    }
                });
                puzzleHolder.mBtnDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PuzzleObject.moveDownInList(puzzle.getPuzzleObject(), holder.getContext());
                        // After the move the whole list is re-sorted and redrawn, since any card
                        // may change position.
                        sortItemsByDropChance();
                    }
                });

                puzzleHolder.mBtnUp.setContentDescription(r.getString(R.string.move_puzzle_up_description)
                        + ". " + puzzle.getFullName());
                puzzleHolder.mBtnDown.setContentDescription(r.getString(R.string.move_puzzle_down_description)
                        + ". " + puzzle.getFullName());
                puzzleHolder.mBtnUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PuzzleObject.moveUpInList(puzzle.getPuzzleObject(), holder.getContext());
                        // Same as moving down: re-sort and redraw the whole list after the move.
                        sortItemsByDropChance();
                    }
                });

                puzzleHolder.mBtnSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The event is sent when the dialog opens, before the user answers it.
                        PuzzleFeedActivity.sendTrackEvent("show_dialog", "skip_puzzle", 1, "");
                        DialogHelper.showAlertYesNoDialog((Activity) puzzleHolder.getContext(),
                                r.getString(R.string.info),
                                r.getString(R.string.skip_puzzle_warning),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // # If the positive button is pressed
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // This cast requires the card's context to be a
                                            // PuzzleFeedActivity.
                                            PuzzleDataLoader.skipPuzzle((PuzzleFeedActivity) puzzleHolder.getContext(), puzzle, PuzzleCardAdapter.this);

                                        }
                                    }
                                });
                    }
                });

                //ticker layout
                puzzleHolder.mDifficultyTicker.setTickCount(5);
                // Tick count and progress are reset on every bind. A value picked in the dialog is
                // therefore not kept on the ticker after the row is rebound, though the bonus text
                // still shows the item's stored value.
                puzzleHolder.mDifficultyTicker.setProgress(2f);

                // Above 100 percent the thumb points up in the positive colour. Below 100 it is
                // turned 180 degrees to point down in the negative colour. At exactly 100 the
                // neutral up/down icon is shown.
                if (puzzle.getDropChancePercent() > 100) {
                    puzzleHolder.mLikeIcon.setImageResource(R.drawable.ic_thumb_up);
                    puzzleHolder.mLikeIcon.setColorFilter(Tools.getAttributeColorValue(R.attr.colorPositive, holder.getContext()));

                } else if (puzzle.getDropChancePercent() < 100) {
                    puzzleHolder.mLikeIcon.setImageResource(R.drawable.ic_thumb_up);
                    // A 10 ms rotation applies the downward turn almost at once while binding,
                    // without a visible animation.
                    Tools.rotate(puzzleHolder.mLikeIcon, 0f, -180, 10);
                    puzzleHolder.mLikeIcon.setColorFilter(Tools.getAttributeColorValue(R.attr.colorNegative, holder.getContext()));
                } else {
                    puzzleHolder.mLikeIcon.setImageResource(R.drawable.ic_thumbs_up_down);
                    puzzleHolder.mLikeIcon.setColorFilter(Tools.getAttributeColorValue(R.attr.puzzleDescriptionColor, holder.getContext()));

                }

                puzzleHolder.mThumbsUpLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.showMoreLessDialog(holder.getContext(), puzzleHolder.mThumbsUpLayout, new OnValueChangeListener() {
                            @Override
                            public void valueChange(int newValue) {
                                // A negative value means "less". Zero or any positive value is
                                // treated as "more".
                                if (newValue < 0) {
                                    puzzle.decreaseDropChance(holder.getContext());
                                    // A decrease that lands back on 100 percent shows the neutral
                                    // icon. Otherwise the icon is turned to the down position,
                                    // matching the state set while binding.
                                    if (puzzle.getDropChancePercent() == 100) {
                                        puzzleHolder.mLikeIcon.setImageResource(R.drawable.ic_thumbs_up_down);
                                        Tools.rotate(puzzleHolder.mLikeIcon, 0f, 360, 300);
                                        puzzleHolder.mLikeIcon.setColorFilter(Tools.getAttributeColorValue(R.attr.puzzleDescriptionColor, holder.getContext()));

                                    } else {
                                        puzzleHolder.mLikeIcon.setImageResource(R.drawable.ic_thumb_up);
                                        Tools.rotate(puzzleHolder.mLikeIcon, 0f, -180, 300);
                                        puzzleHolder.mLikeIcon.setColorFilter(Tools.getAttributeColorValue(R.attr.colorNegative, holder.getContext()));

                                    }
                                    Tools.toast(holder.getContext().getResources().getString(R.string.thumbs_down), holder.getContext(), R.attr.colorNegative);
                                } else {
                                    puzzle.increaseDropChance(holder.getContext());
                                    if (puzzle.getDropChancePercent() == 100) {
                                        puzzleHolder.mLikeIcon.setImageResource(R.drawable.ic_thumbs_up_down);
                                        Tools.rotate(puzzleHolder.mLikeIcon, 0f, 360, 300);
                                        puzzleHolder.mLikeIcon.setColorFilter(Tools.getAttributeColorValue(R.attr.puzzleDescriptionColor, holder.getContext()));

                                    } else {
                                        puzzleHolder.mLikeIcon.setImageResource(R.drawable.ic_thumb_up);
                                        // The rotation starts at 180 so a thumb that was pointing
                                        // down turns back to pointing up.
                                        Tools.rotate(puzzleHolder.mLikeIcon, 180f, 0, 300);
                                        puzzleHolder.mLikeIcon.setColorFilter(Tools.getAttributeColorValue(R.attr.colorPositive, holder.getContext()));

                                    }
                                    Tools.toast(holder.getContext().getResources().getString(R.string.thumbs_up), holder.getContext(), R.attr.colorPositive);
                                }

                            }
                        });
                    }
                });

                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View types must match the values returned by getItemViewType.
        switch (viewType) {
            case CardPageElementItem.TYPE_PUZZLE:
                // themes 2 and 3 use the contrast card layout
                if (Settings.THEME == Settings.THEME_CONTRAST_LIGHT || Settings.THEME == Settings.THEME_CONTRAST_DARK)
                    return new PuzzleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.puzzle_feed_contrast, parent, false));
                return new PuzzleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.puzzle_feed, parent, false));
            case CardPageElementItem.TYPE_PROGRESS:
                return new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_progress_item, parent, false));
            case CardPageElementItem.TYPE_NATIVE_AD:
                return new NativeAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.appodeal_native_ad, parent, false));
            default:
                return null;
        }
    }
}
