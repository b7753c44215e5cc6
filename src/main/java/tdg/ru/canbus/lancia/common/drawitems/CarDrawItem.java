/*
 * Draws a top-down car picture whose doors and lamps follow the vehicle state. The constructor
 * decodes every bitmap once. setLightState and setDoorState copy flags from BodyLights and
 * VehicleStatus and call invalidate only when a flag changed. Each draw centres the body in the
 * item, scales it to fit and turns it 90 degrees in landscape. It then paints the body, each door
 * in its open or closed image, and only the lit lamps, at fixed offsets given in body-bitmap
 * pixels. getBounds repeats the same placement arithmetic to report where the body lands on
 * screen.
 */
package tdg.ru.canbus.lancia.common.drawitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.BodyLights;
import tdg.ru.canbus.lancia.climate.VehicleStatus;

public class CarDrawItem extends DrawItem
{

	/**
	 * Reused by every getBounds call, so a caller holding the returned rectangle sees it
	 * overwritten by the next call.
	 */
	private RectF bounds;
	private Paint paint;
	private Context context;
	private Bitmap backFogLamp;
	private boolean brakeOn;

	private Bitmap carBody;
	private Bitmap doorB;
	private Bitmap doorLb;
	private Bitmap doorLf;
	private Bitmap doorRb;
	private Bitmap doorRf;
	private Bitmap doorBOpened;
	private Bitmap doorLbOpened;
	private Bitmap doorLfOpened;
	private Bitmap doorRbOpened;
	private Bitmap doorRfOpened;
	private Bitmap frontFogLamp;
	private boolean fogLampOn;
	private boolean leftTurnSignalsOn;
	private Bitmap highHeadLamp;
	private boolean highBeamOn;

	/**
	 * 0 lets isLandscape follow the aspect ratio until setOrientation picks 1 or 2.
	 */
	private int orientation;
	private Bitmap lowHeadLamp;
	private Bitmap stopSignal;
	private boolean backFogLampOn;
	private boolean rightTurnSignalsOn;
	private Bitmap backLeftTurnSignal;
	private boolean lowBeamOn;
	private Bitmap backRightTurnSignal;
	private Bitmap frontLeftTurnSignal;
	private Bitmap frontRightTurnSignal;
	private Bitmap sideLeftTurnSignal;
	private Bitmap sideRightTurnSignal;
	/**
	 * Held for the whole drawCar pass.
	 */
	private final Object lock = new Object();
	private boolean doorBOpen;
	private boolean doorLbOpen;
	private boolean doorRbOpen;
	private boolean doorLfOpen;
	private boolean doorRfOpen;
	/**
	 * Cleared at the start of each drawCar and ORed into isDirty.
	 */
	private boolean redrawPending;

	public CarDrawItem(Context context)
	{
		super(context);
		bounds = new RectF();
		orientation = 0;
		this.context = context;
		// FILTER_BITMAP_FLAG smooths the scaled bitmaps.
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Each image is decoded at full resource size here; destroy later drops these references.
		backFogLamp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.back_frog_lamp);
		doorB = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_b);
		doorBOpened = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_b_opened);
		doorLb = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_lb);
		doorLbOpened = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_lb_opened);
		doorLf = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_lf);
		doorLfOpened = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_lf_opened);
		doorRb = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_rb);
		doorRbOpened = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_rb_opened);
		doorRf = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_rf);
		doorRfOpened = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.door_rf_opened);
		frontFogLamp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.front_fog_lamp);
		highHeadLamp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.high_head_lamp);
		lowHeadLamp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.low_head_light);
		stopSignal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.stop_signal);
		backLeftTurnSignal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.back_left_turn_signal);
		backRightTurnSignal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.back_right_turn_signal);
		frontLeftTurnSignal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.front_left_turn_signal);
		frontRightTurnSignal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.front_right_turn_signal);
		sideLeftTurnSignal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.side_left_turn_signal);
		sideRightTurnSignal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.side_right_turn_signal);
		carBody = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.lancia_clear);

	}

	/**
	 * Fits the body inside the item while keeping its aspect ratio; in landscape the bitmap's
	 * width and height swap roles because it is drawn rotated. Example: an item 300 wide and 600
	 * tall with a 1000 by 460 body is landscape, so the scale is min(300/460, 600/1000) = 0.6. The
	 * division is in floats because getWidth and getHeight return float.
	 */
	private float computeScale()
	{
		return !isLandscape() ? Math.min(getWidth() / carBody.getWidth(), getHeight() / carBody.getHeight()) : Math.min(getWidth() / carBody.getHeight(), getHeight() / carBody.getWidth());
	}

	private void drawCar(Canvas canvas)
	{
		synchronized (lock) {

			redrawPending = false;
			float scale = computeScale();
			// rotate(90) turns the bitmap into negative x, so landscape adds the rotated width
			// (height * scale) to the x shift before centring.
			if (isLandscape())
				canvas.translate(getLeft() + carBody.getHeight() * scale + (getWidth() / 2.0F - (carBody.getHeight() * scale) / 2.0F), getTop() + (getHeight() / 2.0F - (carBody.getWidth() * scale) / 2.0F));
			else
				canvas.translate(getLeft() + (getWidth() / 2.0F - (carBody.getWidth() * scale) / 2.0F), getTop() + (getHeight() / 2.0F - (carBody.getHeight() * scale) / 2.0F));
			// Saved after the translate, so restoreToCount below undoes only the scale and
			// rotation set by drawCarBody; the translate is undone by the save and restore in
			// drawContent.
			int saveCount = canvas.save();
			// Must run first: it applies the scale and rotation that every later offset relies on,
			// and it paints the body beneath the overlays.
			drawCarBody(canvas, scale);

			// Doors are drawn whether open or closed, each choosing one of two images at the same
			// offset.
			drawDoorB(canvas);
			drawDoorLb(canvas);
			drawDoorLf(canvas);
			drawDoorRb(canvas);
			drawDoorRf(canvas);
			// Lamps come after the doors, so where they overlap a lit lamp sits on top; the back
			// turn signals come after the brake light for the same reason.
			drawBrakeLight(canvas);
			drawFrontFogLamp(canvas);
			drawBackFogLamp(canvas);
			drawHighHeadLamp(canvas);
			drawLowHeadLamp(canvas);
			drawRightSignals(canvas);
			drawLeftSignals(canvas);
			canvas.restoreToCount(saveCount);
		}

	}

	/**
	 * The offsets are in unscaled body-bitmap pixels, so the lamp moves, scales and rotates with
	 * the body under the canvas transform.
	 */
	private void drawFrontFogLamp(Canvas canvas)
	{
		if (fogLampOn)
			drawBitmapAt(canvas, frontFogLamp, 61F, 17F, paint);
	}

	private void drawBackFogLamp(Canvas canvas)
	{
		if (backFogLampOn)
			drawBitmapAt(canvas, backFogLamp, 920F, 120F, paint);
	}

	private void drawHighHeadLamp(Canvas canvas)
	{
		if (highBeamOn)
			drawBitmapAt(canvas, highHeadLamp, 4F, 65F, paint);
	}

	private void drawLowHeadLamp(Canvas canvas)
	{
		if (lowBeamOn)
			drawBitmapAt(canvas, lowHeadLamp, 28F, 40F, paint);
	}

	private void drawBrakeLight(Canvas canvas)
	{
		if (brakeOn)
			drawBitmapAt(canvas, stopSignal, 812F, 55F, paint);
	}

	/**
	 * Front, side and rear right signals light together from one flag; drawLeftSignals mirrors
	 * this with left-hand offsets.
	 */
	private void drawRightSignals(Canvas canvas)
	{
		if (rightTurnSignalsOn)
		{
			drawBitmapAt(canvas, frontRightTurnSignal, 83F, 86F, paint);
			drawBitmapAt(canvas, sideRightTurnSignal, 260F, 6F, paint);
			drawBitmapAt(canvas, backRightTurnSignal, 825F, 55F, paint);
		}
	}

	private void drawLeftSignals(Canvas canvas)
	{
		if (leftTurnSignalsOn)
		{
			drawBitmapAt(canvas, frontLeftTurnSignal, 83F, 365F, paint);
			drawBitmapAt(canvas, sideLeftTurnSignal, 260F, 427F, paint);
			drawBitmapAt(canvas, backLeftTurnSignal, 825F, 379F, paint);
		}
	}

	private void drawDoorB(Canvas canvas)
	{
		if (doorBOpen)
		{
			drawBitmapAt(canvas, doorBOpened, 828F, 121F, paint);
			return;
		} else
		{
			drawBitmapAt(canvas, doorB, 828F, 121F, paint);
			return;
		}
	}

	private void drawDoorLb(Canvas canvas)
	{
		if (doorLbOpen)
		{
			drawBitmapAt(canvas, doorLbOpened, 525F, 382F, paint);
			return;
		} else
		{
			drawBitmapAt(canvas, doorLb, 525F, 382F, paint);
			return;
		}
	}

	private void drawDoorLf(Canvas canvas)
	{
		if (doorLfOpen)
		{
			drawBitmapAt(canvas, doorLfOpened, 304F, 386F, paint);
			return;
		} else
		{
			drawBitmapAt(canvas, doorLf, 304F, 386F, paint);
			return;
		}
	}

	private void drawDoorRb(Canvas canvas)
	{
		if (doorRbOpen)
		{
			drawBitmapAt(canvas, doorRbOpened, 524F, 72F, paint);
			return;
		} else
		{
			drawBitmapAt(canvas, doorRb, 524F, 72F, paint);
			return;
		}
	}

	private void drawDoorRf(Canvas canvas)
	{
		if (doorRfOpen)
		{
			drawBitmapAt(canvas, doorRfOpened, 303F, 72F, paint);
			return;
		} else
		{
			drawBitmapAt(canvas, doorRf, 303F, 72F, paint);
			return;
		}
	}

	/**
	 * Scale is applied before rotate, and the rotation turns the body about the translated origin,
	 * which drawCar has already shifted right by the rotated width.
	 */
	private void drawCarBody(Canvas canvas, float scale)
	{
		canvas.scale(scale, scale);
		if (isLandscape())
			canvas.rotate(90F);
		drawBitmapAt(canvas, carBody, 0.0F, 0.0F, paint);
	}

	private void drawBitmapAt(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint)
	{
		// The float offsets are truncated toward zero before drawing.
		canvas.drawBitmap(bitmap, (int)x, (int)y, paint);
	}

	/**
	 * Returns the on-screen rectangle of the body using the same centring as drawCar, so layout or
	 * hit tests can match the painted picture.
	 */
	public RectF getBounds()
	{
		float scale = computeScale();
		// In landscape the right edge equals drawCar's x translation, because the rotated body
		// extends left of that origin. Example: left 0, width 300, body height 460 and scale 0.6
		// give a rotated width of 276, a right edge of 276 + (150 - 138) = 288 and a left edge of
		// 12.
		if (isLandscape())
			bounds.set((getLeft() + carBody.getHeight() * scale + (getWidth() / 2.0F - (carBody.getHeight() * scale) / 2.0F)) - carBody.getHeight() * scale, getTop() + (getHeight() / 2.0F - (carBody.getWidth() * scale) / 2.0F), getLeft() + carBody.getHeight() * scale + (getWidth() / 2.0F - (carBody.getHeight() * scale) / 2.0F), (getTop() + (getHeight() / 2.0F - (carBody.getWidth() * scale) / 2.0F)) + carBody.getWidth() * scale);
		else
			bounds.set(getLeft() + (getWidth() / 2.0F - (carBody.getWidth() * scale) / 2.0F), getTop() + (getHeight() / 2.0F - (carBody.getHeight() * scale) / 2.0F), getLeft() + (getWidth() / 2.0F - (carBody.getWidth() * scale) / 2.0F) + carBody.getWidth() * scale, (getTop() + (getHeight() / 2.0F - (carBody.getHeight() * scale) / 2.0F)) + carBody.getHeight() * scale);
		return bounds;
	}

	// orientation 2 forces the rotated image, 1 forces the unrotated one, anything else follows the aspect ratio
	private boolean isLandscape()
	{
		return orientation == 2 || orientation != 1 && getHeight() > getWidth();
	}

	public void setOrientation(int orientation)
	{
		this.orientation = orientation;
	}

	/**
	 * The extra save and restore undo drawCar's translate, leaving the canvas as the caller passed
	 * it. Drawing uses the item's own filtered paint, not the paint passed in.
	 */
	@Override
	public void drawContent(Canvas canvas, Paint paint)
	{
		canvas.save();
		drawCar(canvas);
		canvas.restore();
	}

	/**
	 * Each of the seven flags is copied only when it differs, and one invalidate follows if any
	 * did, so repeated identical status updates cause no redraw. The low beam follows
	 * getFrontLight.
	 */
	public void setLightState(BodyLights bodylight)
	{
		boolean changed = false;
		if (lowBeamOn != bodylight.getFrontLight())
		{
			lowBeamOn = bodylight.getFrontLight();
			changed = true;
		}
		if (highBeamOn != bodylight.getHighBeam())
		{
			highBeamOn = bodylight.getHighBeam();
			changed = true;
		}
		if (brakeOn != bodylight.getBrakeLight())
		{
			brakeOn = bodylight.getBrakeLight();
			changed = true;
		}
		if (fogLampOn != bodylight.getFrontFogLight())
		{
			fogLampOn = bodylight.getFrontFogLight();
			changed = true;
		}
		if (backFogLampOn != bodylight.getRearFogLight())
		{
			backFogLampOn = bodylight.getRearFogLight();
			changed = true;
		}
		if (leftTurnSignalsOn != bodylight.getLeftTurnSignal())
		{
			leftTurnSignalsOn = bodylight.getLeftTurnSignal();
			changed = true;
		}
		if (rightTurnSignalsOn != bodylight.getRightTurnSignal())
		{
			rightTurnSignalsOn = bodylight.getRightTurnSignal();
			changed = true;
		}
		if (changed)
			invalidate();
	}

	/**
	 * Same compare-then-copy pattern for the five doors, with one invalidate when any door
	 * changed.
	 */
	public void setDoorState(VehicleStatus vehiclestatus)
	{
		boolean changed = false;
		if (doorBOpen != vehiclestatus.getBackDoor())
		{
			doorBOpen = vehiclestatus.getBackDoor();
			changed = true;
		}
		if (doorLbOpen != vehiclestatus.getLeftBackDoor())
		{
			doorLbOpen = vehiclestatus.getLeftBackDoor();
			changed = true;
		}
		if (doorRbOpen != vehiclestatus.getRightBackDoor())
		{
			doorRbOpen = vehiclestatus.getRightBackDoor();
			changed = true;
		}
		if (doorLfOpen != vehiclestatus.getLeftFrontDoor())
		{
			doorLfOpen = vehiclestatus.getLeftFrontDoor();
			changed = true;
		}
		if (doorRfOpen != vehiclestatus.getRightFrontDoor())
		{
			doorRfOpen = vehiclestatus.getRightFrontDoor();
			changed = true;
		}
		if (changed)
		{
			invalidate();
		}
	}

	/**
	 * Once the base destroy marks the item destroyed, draw returns early, so the nulled bitmaps
	 * are not reached through draw.
	 */
	@Override
	public void destroy()
	{
		super.destroy();
		carBody = null;
		backFogLamp = null;
		doorB = null;
		doorBOpened = null;
		doorLb = null;
		doorLbOpened = null;
		doorLf = null;
		doorLfOpened = null;
		doorRb = null;
		doorRbOpened = null;
		doorRf = null;
		doorRfOpened = null;
		frontFogLamp = null;
		highHeadLamp = null;
		lowHeadLamp = null;
		stopSignal = null;
		backLeftTurnSignal = null;
		backRightTurnSignal = null;
		frontLeftTurnSignal = null;
		frontRightTurnSignal = null;
		sideLeftTurnSignal = null;
		sideRightTurnSignal = null;
		paint = null;
		bounds = null;
		context = null;

	}

	/**
	 * The item paints straight into the caller's canvas, which drawCar's translation by getLeft
	 * and getTop relies on.
	 */
	@Override
	protected boolean useOffscreenBuffer()
	{
		return false;
	}

	/**
	 * Combines the local pending flag with the base dirty flag set by invalidate.
	 */
	@Override
	public boolean isDirty()
	{
		return redrawPending || super.isDirty();
	}

	@Override
	public void invalidate()
	{
		super.invalidate();
	}

}
