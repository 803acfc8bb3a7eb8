/*
 * Draws a card for one issue, with its cover, title, optional description and a set of buttons,
 * measuring and placing every child itself. Measuring picks one of two arrangements from the
 * parent's size: a compact portrait form that stacks everything in a column, or a wide form with
 * the cover on the left and text and buttons on the right. onMeasure computes the layout type and
 * the scaled cover size that onLayout later reads, so layout depends on a measure pass having run
 * first. Issue data comes in through setIssue, while the buttons come from the interactor through
 * onViewModelUpdate, and each of these requests a new layout.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.loader.IssueLoadInfo;
import fi.selbenix.maggio.library.ui.config.ColorsConfiguration;
import fi.selbenix.maggio.library.ui.config.UIConfiguration;
import fi.selbenix.maggio.library.util.UIUtils;
import fi.selbenix.maggio.reader.rendering.IntSize;
import fi.selbenix.richiekit.Helpers;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class LatestIssueView extends CardView implements LatestIssueViewInteractor.LatestIssueViewInteractorViewModelListener
{
	/**
	 * Layout types stored in mLayoutType; onLayout treats any value other than PORTRAIT_COMPACT as
	 * WIDE.
	 */
	private static final int WIDE = 0;
	private static final int PORTRAIT_COMPACT = 1;

	private final int BUTTONS_VERTICAL_SPACING_DP = 8;
	private final int BUTTON_HEIGHT_DP = 48;
	private final int MAX_BUTTON_WIDTH_DP = 320;
	private final int BUTTON_PADDING_DP = 21;
	private final int BUTTON_MARGIN_DP = 14;

	private final int PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP = 8;
	private final int PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP = 46;
	private final int PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP = 19;
	private final int PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP = 15;
	private final int PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP = 115;
	private final int PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP = 17;

	private final int WIDE_TITLE_TEXT_SIZE_SP = 24;
	private final int WIDE_DESCRIPTION_TEXT_SIZE_SP = 18;
	private final int WIDE_DESCRIPTION_VERTICAL_PADDING_DP = 8;
	private final int WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP = 17;

	private View mIssueView;
	private TextView mTitle;
	private TextView mIssueDescription;
	private List<Button> mButtons;
	private Context mContext;
	/**
	 * Written by onMeasure and read by onLayout; before the first measure it is 0, which is WIDE.
	 */
	private int mLayoutType;
	/**
	 * Output of IntSize.scaleSizeToMaxSize, filled in place on each measure and used for the
	 * cover's size and position in both layouts.
	 */
	private IntSize mIssueCoverSize;
	private IntSize mMaxCoverSize;
	private IssueLoadInfo mIssue;
	private UserProfile mUserProfile;
	private LatestIssueViewInteractor mInteractor;

	public LatestIssueView (final Context context, final LatestIssueViewInteractor interactor)
	{
		this(context, interactor, null);
	}

	public LatestIssueView (final Context context, final LatestIssueViewInteractor interactor, final AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
		mInteractor = interactor;
		// Registers this view so that the interactor's button updates arrive in onViewModelUpdate.
		mInteractor.setViewModelListener(this);

		mUserProfile = UserProfile.newInstance(context);

		setupSubviews();
	}

	public void setIssue (final IssueLoadInfo issue) {
		mIssue = issue;

		// setIssueData reads mIssue, so the field must be assigned before this call.
		setIssueData();

		mInteractor.setIssue(issue);

		// The measured height depends on the issue's cover size and description, so a new issue
		// needs a fresh measure.
		requestLayout();
	}

	@Override
	protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);

		final int height;
		if (mIssue == null) {
			// With no issue yet the card takes no vertical space.
			height = 0;
			setMeasuredDimension(width, height);
		} else {
			int innerHeight = 0;
			final int margin = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
			final int innerWidth = width - margin * 2;

			final IntSize coverSize = mIssue.largeCoverImageSize;

			// The layout type and the largest cover height come from the parent's current size,
			// not from the measure spec, so the parent must be a View.
			final View parent = (View)getParent();
			final int cardWidth = parent.getWidth();
			final int cardHeight = parent.getHeight();

			mLayoutType = calculateLayoutType(cardWidth, cardHeight);

			switch (mLayoutType) {
				case PORTRAIT_COMPACT:
					// Four margins are kept free of the card height when scaling the cover.
					final int maxHeight = cardHeight - margin * 4;
					mMaxCoverSize.setSize(innerWidth, maxHeight);
					IntSize.scaleSizeToMaxSize(coverSize, mMaxCoverSize, mIssueCoverSize);

					final int titleHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);

					final int descriptionSpacing;
					final int descriptionHeight;
					if (TextUtils.isEmpty(mIssue.description)) {
						descriptionSpacing = 0;
						descriptionHeight = 0;
					} else {
						final int maxDescriptionHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_MAX_DESCRIPTION_HEIGHT_DP);
						mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_DESCRIPTION_TEXT_SIZE_SP);
						// Measured with AT_MOST so a short description takes only the lines it
						// needs, capped at 115 dp; onLayoutPortraitCompact reuses this measured
						// height.
						mIssueDescription.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxDescriptionHeight, MeasureSpec.AT_MOST));
						descriptionHeight = mIssueDescription.getMeasuredHeight();
						descriptionSpacing = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
					}

					final int buttonsTopSpacing = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
					final int buttonsSpacing = (int)Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
					final int buttonMargin = (int)Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP);
					final int buttonWidthPx = getButtonWidth(width);
					// Each button adds its text-based height plus one spacing, matching the column
					// built in onLayoutPortraitCompact.
					for (final Button button: mButtons) {
						final int buttonHeight = getButtonHeight(buttonWidthPx, buttonMargin, button);
						innerHeight += buttonsSpacing + buttonHeight;
					}

					innerHeight += mIssueCoverSize.height + margin * 2 + titleHeight + descriptionHeight + descriptionSpacing + buttonsTopSpacing;
					break;
				case WIDE:
					// The cover may take at most 60% of the inner width: an inner width of 1000 px
					// allows a 600 px cover.
					final int maxWidth = (int)((double)innerWidth * 0.6);
					mMaxCoverSize.setSize(maxWidth, cardHeight - margin*4);
					IntSize.scaleSizeToMaxSize(coverSize, mMaxCoverSize, mIssueCoverSize);
					// In the wide form the card height is just the cover plus top and bottom
					// margins; title, description and buttons must fit beside the cover.
					innerHeight = mIssueCoverSize.height + margin * 2;
					break;
				}

			final ImageView image = (ImageView)mIssueView.findViewById(R.id.m_image);
			final ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
			// The cover image is sized to the scaled cover so it fills mIssueView, which is then
			// measured at exactly that size.
			layoutParams.width = mIssueCoverSize.width;
			layoutParams.height = mIssueCoverSize.height;
			image.setLayoutParams(layoutParams);

			mIssueView.measure(MeasureSpec.makeMeasureSpec(mIssueCoverSize.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mIssueCoverSize.height, MeasureSpec.EXACTLY));

			height = innerHeight;
			setMeasuredDimension(width, height);
		}
	}

	@Override
	protected void onLayout (final boolean changed, final int left, final int top, final int right, final int bottom) {
		if (mLayoutType == PORTRAIT_COMPACT) {
			onLayoutPortraitCompact(changed, left, top, right, bottom);
		} else {
			onLayoutWide(changed, left, top, right, bottom);
		}
	}

	@Override
	public void onViewModelUpdate (final LatestIssueButtonsViewModel viewModel)
	{
		// Old buttons are replaced, then a new layout is requested because the button count and
		// heights change the card height.
		createButtons(viewModel.buttons);
		requestLayout();
	}

	private void createButtons (final List<LatestIssueButtonViewModel> buttonModels) {
		// Previous buttons are removed from the view and the list before new ones are built, so
		// repeated updates do not stack buttons.
		for (final Button button: mButtons) {
			removeView(button);
		}
		mButtons.clear();

		final ColorsConfiguration colorsConfig = mUserProfile.getColorsConfiguration();
		final UIConfiguration uiConfig = mUserProfile.getUIConfiguration();

		for (final LatestIssueButtonViewModel buttonViewModel: buttonModels) {
			// The theme wrapper makes each button take its defaults from the Maggio_Button style
			// before the colour configuration is applied.
			final Button button = new Button(new ContextThemeWrapper(mContext, R.style.Maggio_Button));
			switch (buttonViewModel.buttonType) {
				// Type 1 gets the special button style; every other type gets the normal style.
				case 1:
					colorsConfig.setButtonSpecialStyle(button, uiConfig.getButtonStyle());
					break;
				default:
					colorsConfig.setButtonStyleNormal(button, uiConfig.getButtonStyle());
					break;
			}

			button.setText(buttonViewModel.title);
			// The click action is supplied by the model, so this view does not decide what a
			// button does.
			button.setOnClickListener(buttonViewModel.action);

			addView(button);
			mButtons.add(button);
		}
	}

	private void onLayoutPortraitCompact (final boolean changed, final int left, final int top, final int right, final int bottom) {
		final int width = right - left;

		final int margin = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
		final int innerWidth = width - margin * 2;
		final int imageViewLeftMargin;
		// A cover narrower than the inner width is centred: width 720 and cover 400 give a left
		// edge of 160; otherwise it starts at the margin.
		if (mIssueCoverSize.width < innerWidth) {
			imageViewLeftMargin = (int)((width - mIssueCoverSize.width) / (float)2);
		} else {
			imageViewLeftMargin = margin;
		}

		mIssueView.layout(imageViewLeftMargin, margin, imageViewLeftMargin + mIssueCoverSize.width, margin + mIssueCoverSize.height);

		// titleTop serves as a running y position for every child placed below the cover.
		int titleTop = margin + mIssueCoverSize.height;
		final int titleHeight = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_TITLE_VERTICAL_SIZE_DP);
		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, PORTRAIT_COMPACT_TITLE_TEXT_SIZE_SP);

		// The title spans the full card width at a fixed 46 dp height, the same height onMeasure
		// reserved for it.
		mTitle.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY));
		mTitle.layout(0, titleTop, width, titleTop + titleHeight);
		titleTop += titleHeight;

		// This is the height measured in onMeasure; it stays 0 when the description was never
		// measured, and then no description or spacing is placed.
		final int descriptionHeight = mIssueDescription.getMeasuredHeight();
		if (descriptionHeight > 0) {
			mIssueDescription.layout(margin, titleTop, margin + innerWidth, titleTop + descriptionHeight);
			titleTop += descriptionHeight;
			titleTop += (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_DESCRIPTION_BOTTOM_SPACING_DP);
		}

		final int buttonsTopSpacing = (int)Helpers.convertDpToPixels(mContext, BUTTONS_VERTICAL_SPACING_DP);
		titleTop += buttonsTopSpacing;
		final int buttonWidth = getButtonWidth(width);
		final int buttonSpacing = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
		final int buttonMargin = (int)Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP);
		// Buttons are centred horizontally by rounding half the leftover width.
		final int buttonLeft = Math.round((width - buttonWidth) / 2f);
		for (final Button buttonView : mButtons) {
			final int buttonHeight = getButtonHeight(buttonWidth, buttonMargin, buttonView);

			buttonView.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
			buttonView.layout(buttonLeft, titleTop, buttonLeft + buttonWidth, titleTop + buttonView.getMeasuredHeight());

			// After layout() getHeight equals the measured height, so the cursor moves past this
			// button and one spacing.
			titleTop += buttonView.getHeight() + buttonSpacing;
		}
	}

	private void onLayoutWide (final boolean changed, final int sourceLeft, final int sourceTop, final int sourceRight, final int sourceBottom) {
		final int width = sourceRight - sourceLeft;
		final int height = sourceBottom - sourceTop;

		final int margin = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);

		// The cover sits at the top-left corner, inset by the margin on both sides.
		mIssueView.layout(margin, margin, margin + mIssueCoverSize.width, margin + mIssueCoverSize.height);

		mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_TITLE_TEXT_SIZE_SP);
		// The title column starts at the cover's right edge and runs to the card's right edge, and
		// the title takes as much height as its text needs.
		final int titleLeft = margin + mIssueCoverSize.width;
		final int titleWidth = width - titleLeft;
		mTitle.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mTitle.layout(titleLeft, margin, titleLeft + titleWidth, margin + mTitle.getMeasuredHeight());

		int buttonsHeight = 0;
		if (!mButtons.isEmpty()) {
			final int buttonWidth = getButtonWidth(titleWidth);
			final int buttonSpacing = (int)Helpers.convertDpToPixels(mContext, PORTRAIT_COMPACT_BUTTONS_TOP_SPACING_DP);
			final int buttonMargin = (int)Helpers.convertDpToPixels(mContext, BUTTON_MARGIN_DP);

			final List<Integer> buttonHeights = new ArrayList<>();
			for (final Button buttonView: mButtons) {
				final int buttonHeight = getButtonHeight(buttonWidth, buttonMargin, buttonView);
				buttonHeights.add(buttonHeight);
				// Button heights are kept in a list so the placement loop below uses the same
				// values that were summed here.
				buttonsHeight += buttonHeight + buttonSpacing;
			}

			// The last button has no spacing below it: two 100 px buttons with 16 px spacing give
			// 100 + 16 + 100 = 216.
			buttonsHeight -= buttonSpacing;
			final int buttonLeft = titleLeft + Math.round((titleWidth - buttonWidth) / 2f);
			// Buttons are aligned to the bottom of the card, ending one margin above its lower
			// edge.
			int buttonTop = height - margin - buttonsHeight;
			for (final Button button : mButtons) {
				// indexOf finds each button's position, since every entry in mButtons is a
				// separate Button object.
				final int buttonHeight = buttonHeights.get(mButtons.indexOf(button));

				button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
				button.layout(buttonLeft, buttonTop, buttonLeft + buttonWidth, buttonTop + button.getMeasuredHeight());
				buttonTop += buttonSpacing + buttonHeight;
			}
		}

		if (mIssue != null && !TextUtils.isEmpty(mIssue.description)) {
			final int descriptionTop = margin + mTitle.getMeasuredHeight();
			final int verticalPadding = (int)Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_VERTICAL_PADDING_DP);
			final int horizontalPadding = (int)Helpers.convertDpToPixels(mContext, WIDE_DESCRIPTION_HORIZONTAL_PADDING_DP);

			// The description gets the vertical space between the title and the button block, less
			// the margins and the top padding.
			final int availableHeight = height - margin * 2 - verticalPadding - mTitle.getMeasuredHeight() - buttonsHeight;
			final int availableWidth = titleWidth - horizontalPadding * 2;
			final int descriptionVerticalPos = descriptionTop + verticalPadding;

			mIssueDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP, WIDE_DESCRIPTION_TEXT_SIZE_SP);
			// AT_MOST caps the description at the free height; the global-layout listener then
			// limits it to whole lines.
			mIssueDescription.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
			mIssueDescription.layout(titleLeft + horizontalPadding, descriptionVerticalPos, titleLeft + horizontalPadding + availableWidth, descriptionVerticalPos + mIssueDescription.getMeasuredHeight());
		}
	}

	private int getButtonWidth (final int width) {
		// Buttons are inset 21 dp on each side but never wider than 320 dp: at density 2 a width
		// of 720 px gives min(720 - 84, 640) = 636 px.
		return (int)Math.min(width - 2 * Helpers.convertDpToPixels(mContext, BUTTON_PADDING_DP), Helpers.convertDpToPixels(mContext, MAX_BUTTON_WIDTH_DP));
	}

	private int getButtonHeight (final int width, final int margin, final Button buttonView) {
		// The text is wrapped to the width minus both margins and the margins are added back, so
		// long titles yield taller buttons.
		return UIUtils.getTextHeight(buttonView.getText().toString(), width - margin * 2, buttonView.getTextSize(), buttonView.getTypeface()) + margin * 2;
	}

	private void setIssueData () {
		final ImageView image = (ImageView)mIssueView.findViewById(R.id.m_image);
		final Picasso picasso = UIUtils.getPicasso(getContext());
		// The cover is loaded asynchronously into the image inside mIssueView; its displayed size
		// is set separately in onMeasure.
		picasso.load(mIssue.largeCoverImageUrl).into(image, null);

		mTitle.setText(mIssue.name);

		mIssueDescription.setText(mIssue.description);
	}

	private void setupSubviews () {
		final LayoutInflater inflater = LayoutInflater.from(mContext);

		mIssueView = inflater.inflate(R.layout.m_issue_view, this, false);
		mIssueView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick (final View view)
			{
				mInteractor.defaultActionClick();
			}
		});
		final TextView nameLabel = (TextView)mIssueView.findViewById(R.id.m_name);
		// The inflated name label is hidden because the issue name is shown in mTitle.
		nameLabel.setVisibility(View.GONE);

		mTitle = new TextView(mContext);
		mTitle.setGravity(Gravity.CENTER);

		mIssueDescription = new TextView(mContext);
		mIssueDescription.setEllipsize(TextUtils.TruncateAt.END);
		// Only the description gets line limiting, so its ellipsis falls on a whole line.
		addObserverForSettingMaxLines(mIssueDescription);

		mButtons = new ArrayList<>();

		addView(mIssueView);
		addView(mTitle);
		addView(mIssueDescription);

		// Both sizes start at zero and are filled in place during measure instead of being
		// replaced.
		mIssueCoverSize = new IntSize(0, 0);
		mMaxCoverSize = new IntSize(0, 0);
	}

	private int calculateLayoutType (final int width, final int height) {
		final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		final float density = metrics.density;
		final int widthDP = (int)((float)width / density);

		// Compact only when the parent is taller than wide and at most 450 dp wide: 720 px at
		// density 2 is 360 dp, which qualifies, whereas 1000 px (500 dp) gives WIDE.
		if ((width < height) && widthDP <= 450) {
			return PORTRAIT_COMPACT;
		}

		return WIDE;
	}

	private void addObserverForSettingMaxLines (final TextView textView) {
		ViewTreeObserver observer = textView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout ()
			{
				// After the first layout with a nonzero height the max lines is set to as many whole
				// lines as fit, so END ellipsizing cuts on a line boundary; the listener then removes
				// itself so it runs only once.
				if (textView.getHeight() == 0) {
					return;
				}
				// Integer division drops a partial line: a 200 px height with 48 px lines allows 4
				// lines.
				final int maxLines = textView.getHeight() / textView.getLineHeight();
				textView.setMaxLines(maxLines);

				// removeOnGlobalLayoutListener exists only from API 16, so older versions use the
				// earlier method name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}
}
