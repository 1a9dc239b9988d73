/*
 * Shows a card with a title, an arrow button and an inner layout taken from the inner_view
 * attribute, and animates the card's height between a resting height and the full measured height
 * of its content. The XML constructors read attributes before inflating, and onFinishInflate wires
 * the child views, inflates the inner layout and can start expanded with a zero-length animation.
 * expand and collapse work out a start height and a difference, then pass them to animateViews.
 * Its custom Animation rewrites the card's and container's layout heights each frame while the
 * arrow rotates, then reports the finished direction to an optional listener.
 */
package com.valvora.ati.fr2.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.valvora.ati.fr2.R;

public class ExpandableCardView extends LinearLayout {

    /**
     * Milliseconds for both the height and arrow animations when the animationDuration attribute
     * is absent.
     */
    public static final int DEFAULT_ANIM_DURATION = 350;
    private static final int COLLAPSING = 0;
    /**
     * Mode values for animateViews; applyTransformation compares the mode against the literal 1,
     * so EXPANDING must stay 1 for the height formula to grow the card.
     */
    private static final int EXPANDING = 1;

    /**
     * Chooses a direction from isExpanded, which flips when an animation starts, so a click during
     * an animation reverses it.
     */
    private View.OnClickListener defaultClickListener = v -> {
        if (isExpanded()) {
            collapse();
        } else {
            expand();
        }
    };

    private ExpandableCardListener listener;
    private long animDuration = DEFAULT_ANIM_DURATION;
    private boolean isExpanded = false;
    /**
     * Both flags are true only from animateViews until the animation's final frame; expand reads
     * them through isMoving.
     */
    private boolean isExpanding = false;
    private boolean isCollapsing = false;
    private boolean expandOnClick = false;
    private boolean startExpanded = false;
    /**
     * Set to -1 when created from XML without inner_view; left at 0 by the one-argument
     * constructor, which reads no attributes.
     */
    private int innerViewRes;
    /**
     * Card height to return to on collapse, recorded by an expand that does not interrupt a
     * running animation; 0 means none yet, and collapse then uses default_card_height.
     */
    private int previousHeight = 0;
    private String title;

    private ViewGroup containerView;
    private TextView textViewTitle;
    private ImageButton arrowBtn;
    private CardView card;

    public ExpandableCardView(Context context) {
        super(context);
        initView(context);
    }

    public ExpandableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
        initView(context);
    }

    public ExpandableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
        initView(context);
    }

    private void initView(Context c) {
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.expandable_cardview, this);
    }

    private void initAttributes(Context c, AttributeSet attrs) {
        TypedArray attributes = c.obtainStyledAttributes(attrs, R.styleable.ExpandableCardView);

        this.title = attributes.getString(R.styleable.ExpandableCardView_title);
        this.innerViewRes = attributes.getResourceId(R.styleable.ExpandableCardView_inner_view, -1);
        this.expandOnClick = attributes.getBoolean(R.styleable.ExpandableCardView_expand_on_click, false);
        this.animDuration = attributes.getInteger(R.styleable.ExpandableCardView_animationDuration, DEFAULT_ANIM_DURATION);
        this.startExpanded = attributes.getBoolean(R.styleable.ExpandableCardView_startExpanded, false);

        attributes.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        arrowBtn = findViewById(R.id.expandable_card_arrow);
        textViewTitle = findViewById(R.id.expandable_card_title);
        if (!TextUtils.isEmpty(title)) {
            textViewTitle.setText(title);
        }
        card = findViewById(R.id.card);
        setInnerView(this.innerViewRes);
        containerView = findViewById(R.id.viewContainer);

        // setElevation exists from API 21; the value is in pixels.
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(4);
        }

        // Expands with a zero duration, then restores the configured one; if the card has no size
        // yet, expand records a previousHeight of 0, so a later collapse falls back to
        // default_card_height.
        if (startExpanded) {
            long configuredDuration = animDuration;
            setAnimDuration(0);
            expand();
            setAnimDuration(configuredDuration);
        }

        // Without expand_on_click, the title and arrow get no listener, and callers must call
        // expand or collapse themselves.
        if (expandOnClick) {
            textViewTitle.setOnClickListener(this.defaultClickListener);
            arrowBtn.setOnClickListener(this.defaultClickListener);
        }
    }

    /**
     * Animates from the current height to the content's full height. Example: a card 200 px tall
     * whose content measures 500 gives a difference of 300, animated as 200 + 300·t. If the card
     * already matches its content, nothing runs and isExpanded is left unchanged.
     */
    public void expand() {
        int heightBeforeExpand = card.getHeight();
        // An expand that interrupts a collapse keeps the earlier resting height instead of an
        // intermediate one.
        if (!isMoving()) {
            previousHeight = heightBeforeExpand;
        }
        // Before the first layout the width is 0, so the card is measured with an unspecified
        // width.
        int widthSpec = card.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(card.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        card.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int heightAfterExpand = card.getMeasuredHeight();
        int differenceInHeights = heightAfterExpand - heightBeforeExpand;

        if (differenceInHeights != 0) {
            animateViews(heightBeforeExpand, differenceInHeights, EXPANDING);
        }
    }

    /**
     * Example: a measured height of 500 and a previousHeight of 200 give a difference of 300,
     * animated as 500 − 300·t down to 200. A difference of 0 starts nothing, and a negative one
     * makes the animation grow the card.
     */
    public void collapse() {
        int heightBeforeCollapse = card.getMeasuredHeight();
        previousHeight = (previousHeight == 0) ? (int) getResources().getDimension(R.dimen.default_card_height) : previousHeight;
        int differenceInHeights = heightBeforeCollapse - previousHeight;
        if (differenceInHeights != 0) {
            animateViews(heightBeforeCollapse, differenceInHeights, COLLAPSING);
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    private void animateViews(final int initHeight, final int heightDiff, final int ExpandOrCollapse) {
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame clears the in-progress flags and reports the mode's direction to
                // the listener, passing the card as the view.
                if (interpolatedTime == 1) {
                    isExpanding = false;
                    isCollapsing = false;

                    if (listener != null) {
                        if (ExpandOrCollapse == EXPANDING) {
                            listener.onExpanded(card, true);
                        } else {
                            listener.onExpanded(card, false);
                        }
                    }
                }
                // The card and the container get the same height each frame, truncated to int; for
                // example, expanding with a start of 200 and a difference of 300 gives 350 at t =
                // 0.5.
                card.getLayoutParams().height = (int) (ExpandOrCollapse == 1 ? initHeight + heightDiff * interpolatedTime : initHeight - heightDiff * interpolatedTime);
                card.findViewById(R.id.viewContainer).requestLayout();
                containerView.getLayoutParams().height = (int) (ExpandOrCollapse == 1 ? initHeight + heightDiff * interpolatedTime : initHeight - heightDiff * interpolatedTime);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        Animation arrowAnim;
        if (ExpandOrCollapse == EXPANDING) {
            arrowAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            arrowAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        // Keeps the arrow at its final angle after the rotation ends, so it stays flipped while
        // expanded.
        arrowAnim.setFillAfter(true);
        arrowAnim.setDuration(animDuration);
        animation.setDuration(animDuration);
        // The flags are set before the animation starts, so a call arriving before the first frame
        // already sees isMoving as true.
        isExpanding = ExpandOrCollapse ==  EXPANDING;
        isCollapsing = ExpandOrCollapse ==  COLLAPSING;
        startAnimation(animation);
        Log.d("SO", "Started animation: "+ (ExpandOrCollapse == EXPANDING ? "Expanding" : "Collapsing"));
        arrowBtn.startAnimation(arrowAnim);
        // Recorded immediately, so isExpanded reports the target state during the animation.
        isExpanded = ExpandOrCollapse == EXPANDING;
    }

    private boolean isExpanding(){
        return isExpanding;
    }

    private boolean isCollapsing(){
        return isCollapsing;
    }

    private boolean isMoving(){
        return isExpanding() || isCollapsing();
    }

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    public void setOnExpandedListener(ExpandableCardListener listener) {
        this.listener = listener;
    }

    public void removeOnExpandedListener() {
        listener = null;
    }

    public void setTitle(String title) {
        if (textViewTitle != null) {
            textViewTitle.setText(title);
        }
    }

    public void setTitle(int title) {
        if (textViewTitle != null) {
            textViewTitle.setText(title);
        }
    }

    /**
     * The stub is replaced by the inflated layout, so this works only once. layoutId must name a
     * layout, because inflating 0 or -1 throws, which happens for views built without inner_view.
     */
    private void setInnerView(int layoutId) {
        ViewStub stub = findViewById(R.id.viewStub);
        stub.setLayoutResource(layoutId);
        stub.inflate();
    }

    public long getAnimDuration() {
        return animDuration;
    }

    /**
     * Read when an animation starts, so a change affects only later expands and collapses.
     */
    public void setAnimDuration(long animDuration) {
        this.animDuration = animDuration;
    }

    public interface ExpandableCardListener {
        void onExpanded(View view, boolean isExpanded);
    }
}
