/*
 * Draws a line chart of an int array over a shaded band between per-index minimum and maximum
 * arrays, on a rounded background with labelled grid lines. The visible part of the data is a
 * fractional index range fromX..toX and a value range fromY..toY. viewChanged derives them from
 * the pixel viewport that the parent class moves on drag and pinch, and setData resets them when
 * the data shape changes. Index fromX sits at the right edge of the content area, higher indexes
 * run leftward, and values grow upward. onSizeChanged and createBitmap both call recalculate,
 * which rebuilds the content rectangle and the pixel-to-data factors that viewChanged needs.
 */
package com.welsaza.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ChartView extends MultiTouchView {

	/** data that is drawn */
	private int[] data = new int[64]; 
	
	/**
	 * Overrides the view width while rendering into a bitmap
	 */
	private Integer _width;
	
	/**
	 * Overrides the view height while rendering into a bitmap
	 */
	private Integer _height;
	
	/**
	 * Stores the paint that is used for all drawings that needs anti aliasing
	 */
	private Paint aaPaint;
	
	/**
	 * Stores the paint that is used to draw normal text and lines
	 */
	private Paint nmPaint;
	
	/**
	 * The maximum value in the data array
	 */
	private int dataMaxY = 255;
	
	/**
	 * The descriptor of the x-axis
	 */
	private AxisDescriptor xAxisDescr;
	
	/**
	 * The descriptor of the y-axis
	 */
	private AxisDescriptor yAxisDescr;
	
	/**
	 * The color used for the background
	 */
	private int colorBackground = 0xffffffff;
	
	/**
	 * The color used for grids
	 */
	private int gridColor = 0xffaaaaaa;

	/**
	 * Upper bound per index, drawn as the top edge of the shaded band and indexed like data.
	 */
	private int[] maxData;

	/**
	 * Lower bound per index, the bottom edge of the shaded band, walked from the highest visible
	 * index back down.
	 */
	private int[] minData;

	/**
	 * Exclusive upper end of the visible index range; it is fractional while zoomed and never
	 * above data.length, since viewChanged only subtracts from that length.
	 */
	private float toX;

	/**
	 * Lower end of the visible index range; its fractional part shifts the grid lines and data
	 * points by part of one step.
	 */
	private float fromX;

	/**
	 * Top of the visible value range, at most dataMaxY.
	 */
	private float toY;

	/**
	 * Bottom of the visible value range, mapped to content.bottom.
	 */
	private float fromY;

	/**
	 * Corner radius in pixels of the rounded background.
	 */
	final int CORNER_SIZE = 5;

	final Rect r = new Rect();
	
	/**
	 * The area in that content will be drawn
	 */
	private Rect content;
	
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChartView(Context context) {
		super(context);
        init();
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init();
	}
	
    /**
     * Every constructor calls this, so both paints exist before the first onDraw; each draw step
     * restyles aaPaint before using it.
     */
    private void init() { 
    	aaPaint = new Paint(); 
    	aaPaint.setAntiAlias(true);
    	nmPaint = new Paint();
    	nmPaint.setTextSize(10);
    }
    
	public void setXAxisDescriptor(AxisDescriptor xAxisDescriptor) {
		this.xAxisDescr = xAxisDescriptor;
	}
	
	public void setYAxisDescriptor(AxisDescriptor yAxisDescriptor) {
		this.yAxisDescr = yAxisDescriptor;
	}
	
	/**
	 * Stores the caller's arrays by reference, so later changes to them show on the next redraw;
	 * maxValue becomes the top of the y range.
	 */
	public void setData(int[] min, int[] max, int[] current, int maxValue) {
		this.minData = min;
		this.maxData = max;
		// toX is 0 only before a range has been set, so the first call shows all values and
		// 0..maxValue, and so does a call with another length or top value. Other calls keep the
		// current zoom.
		if (toX == 0f || current.length != data.length || maxValue != dataMaxY) { //view initialization
			this.fromX = 0f; this.toX = current.length;
			this.fromY = 0f; this.toY = maxValue;
		}
		this.data = current; 
		this.dataMaxY = maxValue;
		// the factors that viewChanged uses follow the new length and top value
		this._fktA = _widthInv * data.length;
		this._fktB = _heightInv * dataMaxY;
		
		invalidate();
	}
		
    /**
     * The call order sets the layers: grid over background, and data over grid.
     */
    @Override
    protected void onDraw(Canvas canvas) {	
    	drawBackground(canvas);
    	drawGrid(canvas);
    	drawData(canvas);
    }
    
	/**
	 * Fills the whole component with a rounded rectangle, then outlines the content area in the
	 * grid colour.
	 */
	private void drawBackground(Canvas canvas) {
    	aaPaint.setColor(colorBackground);
    	aaPaint.setStyle(Paint.Style.FILL);
    	canvas.drawRoundRect(_compRect, CORNER_SIZE, CORNER_SIZE, aaPaint);
    	
    	aaPaint.setColor(gridColor);
    	aaPaint.setStyle(Paint.Style.STROKE);
    	canvas.drawRect(content, aaPaint);
	}
    
    /**
     * Draws one line per whole value step in the visible range and asks the axis descriptors for a
     * label for each; labelled lines use the grid colour and get text, the others a separate fixed
     * colour.
     */
    private void drawGrid(Canvas canvas) {
    	// draw vertical grids
    	float xValueRangeInScreen = toX - fromX;
    	int verticalLineCount = (int) xValueRangeInScreen;		
    	float ptsBetweenX = (float) content.width() / verticalLineCount;
    	// marginFkt is the distance from fromX to the next whole value, in steps. With fromX =
    	// 16.25 and 16 steps over 160 px, ptsBetweenX = 10 and marginPx = 7.5, so the first line
    	// sits 7 px left of content.right and is labelled for value 17.
    	float marginFkt = 1 - (fromX - (int)fromX);
    	float marginPx = marginFkt * ptsBetweenX;
    	for (int i = 0; i < verticalLineCount; i++) {
    		int x = content.right - (int)(i * ptsBetweenX + marginPx);
    		
    		String label = (xAxisDescr != null) ? xAxisDescr.getLabelFor( (int)fromX + i + 1) : null;
    		boolean labeled = label != null;
    		
    		nmPaint.setColor((labeled) ? gridColor : 0xffeeeeee);
			canvas.drawLine(x, content.bottom-1, x, content.top+1, nmPaint);
			if (labeled) {
				aaPaint.setTextSize(8);
				aaPaint.setColor(0xff000000);
				aaPaint.setStrokeWidth(.4f);
				canvas.drawText(label, x, content.bottom+10, aaPaint);
			}
    	}
    	
    	// draw horizontal grids
    	float yValueRangeInScreen = toY - fromY;
    	// Same scheme vertically: lines start marginPx above content.bottom and step upward, each
    	// labelled for value (int)fromY + i + 1.
    	int horizontalLineCount = (int) yValueRangeInScreen;		
    	float ptsBetweenY = (float) content.height() / horizontalLineCount;
    	marginFkt = 1 - (fromY - (int)fromY);
    	marginPx = marginFkt * ptsBetweenY;
    	for (int i = 0; i < horizontalLineCount; i++) {
    		int y = content.bottom - (int)(i * ptsBetweenY + marginPx);

    		String label = (yAxisDescr != null) ? yAxisDescr.getLabelFor( (int)fromY + i + 1) : null;
    		boolean labeled = label != null;
    		
    		nmPaint.setColor((labeled) ? gridColor : 0xffeeeeee);
			canvas.drawLine(content.right-1, y, content.left+1, y, nmPaint);
			if (labeled) {
				aaPaint.setTextSize(8);
				aaPaint.setColor(0xff000000);
				aaPaint.setStrokeWidth(.4f);
				// Y labels go to the right of the content area, inside the 30 px right margin.
				canvas.drawText(label, content.right+5, y, aaPaint);
			}
    	}
	}
    
    /**
     * Draws nothing until setData has supplied all three arrays; the band goes first so the data
     * line stays on top of it.
     */
    private void drawData(Canvas canvas) {
    	if ((data != null) && (minData != null) && (maxData != null)) {
    		drawRegionOfData(canvas);
    		drawData(data, canvas);
    	}
    }

    
	/**
	 * Traces data from index fromX at content.right leftward, one point per index below toX,
	 * ptsBetweenX pixels apart, with values scaled from fromY at ptsBetweenY pixels per unit; the
	 * path then runs flat to content.left at the last point's height.
	 */
	private final void drawData(int[] data, Canvas canvas) {
		aaPaint.setStrokeWidth(2f);
    	aaPaint.setStyle(Paint.Style.STROKE);
    	aaPaint.setColor(0xff0000ff);
		
		float xValueRangeInScreen = toX - fromX;
    	int xValuesInScreen = (int) xValueRangeInScreen;
    	float ptsBetweenX = (float) content.width() / xValuesInScreen;
    	
    	float yValueRangeInScreen = toY - fromY;
    	int yValuesInScreen = (int) yValueRangeInScreen;
    	float ptsBetweenY = (float) content.height() / yValuesInScreen;
    	
    	int x1 = content.right;
    	// Math.max keeps the first index at 0 or above; this first point sits at content.right
    	// without the fractional offset that the later points get.
    	int y1 = content.bottom - (int)((data[Math.max(0, (int) fromX)] - fromY) * ptsBetweenY);
    	int x2, y2 = 0;
    	
    	Path path = new Path();
    	path.moveTo(x1, y1);
    	for (int i = (int) fromX + 1; i < toX; i++) {
    		// With fromX = 16.25 and ptsBetweenX = 10, index 17 lands 7 px left of content.right,
    		// on the same pixel as its grid line.
    		x2 = content.right - (int) ((i-fromX) * ptsBetweenX); 
        	y2 = content.bottom - (int) ((data[i]-fromY) * ptsBetweenY);
        	path.lineTo(x2, y2);
    	}
    	path.lineTo(content.left, y2);
    	canvas.drawPath(path, aaPaint);
	}
	
	/**
	 * Builds one closed shape: along maxData from right to left, down the left edge, back along
	 * minData from the highest visible index to the lowest, and up the right edge to the start
	 * point.
	 */
	private final void drawRegionOfData(Canvas canvas) {
		aaPaint.setStyle(Paint.Style.FILL);
    	aaPaint.setColor(0xffddddff);
		
		float xValueRangeInScreen = toX - fromX;
    	int xValuesInScreen = (int) xValueRangeInScreen;
    	float ptsBetweenX = (float) content.width() / xValuesInScreen;
    	
    	float yValueRangeInScreen = toY - fromY;
    	int yValuesInScreen = (int) yValueRangeInScreen;
    	float ptsBetweenY = (float) content.height() / yValuesInScreen;
    	
    	int x1 = content.right;
    	int y1 = content.bottom - (int)((maxData[Math.max(0, (int) fromX)] - fromY) * ptsBetweenY);
    	int x2, y2 = 0;
    	
    	Path path = new Path();
    	path.moveTo(x1, y1);
    	for (int i = (int) fromX + 1; i < toX; i++) {
    		x2 = content.right - (int) ((i-fromX) * ptsBetweenX); 
        	y2 = content.bottom - (int) ((maxData[i]-fromY) * ptsBetweenY);
        	path.lineTo(x2, y2);
    	}
    	path.lineTo(content.left, y2);
    	
    	y2 = 0;
    	
    	boolean firstExe = true;
    	// i >= fromX compares against the fractional start, so the lowest index visited is the
    	// smallest whole index not below fromX; the first pass adds a vertical step at
    	// content.left down to that index's minimum.
    	for (int i = (int) toX - 1; i >= fromX; i--) {
    		x2 = content.right - (int) ((i-fromX) * ptsBetweenX); 
        	y2 = content.bottom - (int) ((minData[i]-fromY) * ptsBetweenY);
        	if (firstExe) { 
        		firstExe = false; 
        		path.lineTo(content.left, y2); 
        	} 
        	path.lineTo(x2, y2);
    	}
    	// Closes the band along content.right, from the last minimum back to the first maximum
    	// point.
    	path.lineTo(content.right, y2);
    	path.lineTo(x1, y1);
    	
    	canvas.drawPath(path, aaPaint);		
	}
	
	/**
	 * Clamps a horizontal pixel coordinate into the content rectangle's left..right range; the Y
	 * variant below does the same for top..bottom.
	 */
	int getAbsouluteX(int coord, Rect content) {
		return Math.min(content.right, Math.max(content.left, coord));
	}
	
	int getAbsouluteY(int coord, Rect content) {
		return Math.min(content.bottom, Math.max(content.top, coord));
	}
	
	/**
	 * recalculate must run before super, because the parent resets its viewport there and calls
	 * viewChanged, which reads the _fktA and _fktB set by recalculate.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {	
		recalculate(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * _compRect covers the whole component while content is inset by the margins. _fktA is data
	 * indexes per pixel and _fktB value units per pixel; 64 values over 200 px gives 0.32.
	 * getContent reads _getWidth, so the size override must be set before this runs.
	 */
	private void recalculate(int w, int h) {
		this._compRect.set(0, 0, w, h);
		this._widthInv = 1f / w;
		this._heightInv = 1f / h;
		this.content = getContent();
		this._fktA = _widthInv * data.length;
		this._fktB = _heightInv * dataMaxY;
	}

	private float _widthInv, _heightInv;
	private float _fktA, _fktB;
	/**
	 * Maps the pixel viewport to data ranges, mirrored so pixel x = 0 matches index data.length
	 * and y = 0 matches dataMaxY. With 64 values over 200 px and a 100 px viewport at x = 50, toX
	 * = 64 - 16 = 48 and fromX = 64 - 48 = 16.
	 */
	@Override
	protected void viewChanged(int x, int y, int width, int height) {
		this.toX = data.length - (_fktA * x);
		this.fromX = data.length - (_fktA * (x + width));
		this.toY = dataMaxY - (_fktB * y);
		this.fromY = dataMaxY - (_fktB * (y + height));
	}

	/**
	 * The wider right and bottom margins leave room for the labels drawn at content.right + 5 and
	 * content.bottom + 10.
	 */
	private Rect getContent() {
		int leftMargin = 20;
		int topMargin = 20;
		int rightMargin = 30;
		int bottomMargin = 30;
		return new Rect(leftMargin, topMargin, 
						_getWidth() - rightMargin , 
						_getHeight() - bottomMargin);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = measureWidth(widthMeasureSpec);
		int measuredHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	private int minimalWidth = 100;
	private int minimalHeight = 100;
	private RectF _compRect = new RectF();
	
	private int measureWidth(int measureSpec) {
		return getMeasurement(measureSpec, minimalWidth);
	}

	private int measureHeight(int measureSpec) {
		return getMeasurement(measureSpec, minimalHeight);
	}

	/**
	 * EXACTLY takes the given size, AT_MOST the smaller of the preferred 100 px and the limit, and
	 * any other mode the preferred 100 px.
	 */
	private int getMeasurement(int measureSpec, int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;

		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			measurement = specSize;
			break;
		case MeasureSpec.AT_MOST:
			measurement = Math.min(preferred, specSize);
			break;
		default:
			measurement = preferred;
			break;
		}
		return measurement;
	}
	
	/**
	 * Returns the bitmap size while createBitmap runs, otherwise the view's own size.
	 */
	private int _getWidth() {
		return (_width == null) ? getWidth() : _width ;
	}
	
	private int _getHeight() {
		return (_height == null) ? getHeight() : _height ;
	}
	
	/**
	 * Draws into a new ARGB_8888 bitmap with the current fromX..toX and fromY..toY, so the bitmap
	 * shows the same zoomed range scaled to its own pixels; afterwards the size overrides are
	 * cleared and the factors rebuilt for the view.
	 */
	public Bitmap createBitmap(int width, int height) {
		this._width = width;
		this._height = height;
		recalculate(width, height);
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		onDraw(canvas);
		this._width = null;
		this._height = null;
		recalculate(getWidth(), getHeight());
		return bmp;
	}
}
