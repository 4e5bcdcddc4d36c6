/*
 * Draws a section index strip along the right edge of a ListView and handles touches on it,
 * without being a View itself. The host must pass its size to setSize, its canvas to drawIndex and
 * its touch events to onTouchEvent. Labels come from the adapter's SectionIndexer. In the state
 * machine, SHOWING fades the strip in, DRAGGING keeps it visible, HIDING waits and then fades it
 * out, and IDLE leaves it hidden. The handler ticks each fade every 10 ms and invalidates the list
 * so that drawIndex repaints with the current progress.
 */
package com.valvarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class SectionIndexBar {

  private static final int STATE_IDLE = 0x00000000;

  private static final int STATE_SHOWING = 0x00000001;

  private static final int STATE_DRAGGING = 0x00000002;

  private static final int STATE_HIDING = 0x00000003;

  private static final int WHAT_UPDATE_VISUAL_STATE = 0;

  private int state = STATE_IDLE;

  private float density;

  private float scaledDensity;

  private float progress;

  private int viewHeight;

  private int viewWidth;

  private float edgePadding;

  private float indexWidth;

  private float textPadding;

  /**
   * The strip's rectangle stays null until setSize runs. That must happen before any touch or draw
   * outside IDLE, because getSectionForY, containsPoint and drawIndex all read it.
   */
  private RectF bounds;

  private int selectedIndex = -1;

  private boolean touching = false;

  private ListView listView = null;

  private SectionIndexer sectionIndexer = null;

  private String[] sections = null;

  private Handler handler = new Handler() {
    @Override
    public void handleMessage(final Message msg) {
      super.handleMessage(msg);

      // Each tick moves progress a fifth of the remaining way, so from 0 it reads 0.2, 0.36, 0.488
      // and passes 0.9 on the 11th tick, about 100 ms, then snaps to 1. The fade-out mirrors this.
      // Other states return without repainting or rescheduling, which ends the tick chain.
      switch (state) {
        case STATE_SHOWING:
          progress += (1 - progress) * .2;
          if (progress > 0.9) {
            progress = 1;
            setState(STATE_DRAGGING);
          }
          break;
        case STATE_HIDING:
          progress -= progress * .2;
          if (progress < 0.1) {
            progress = 0;
            setState(STATE_IDLE);
          }
          break;
        default:
          return;
      }
      listView.invalidate();
      scheduleMessage(10);
    }
  };

  public SectionIndexBar(Context context,
      ListView listView) {

    this.density = context.getResources().getDisplayMetrics().density;
    this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
    this.listView = listView;
    this.setAdapter(this.listView.getAdapter());

    this.indexWidth = this.density * 20;

    this.textPadding = this.density * 5;
  }

  /**
   * Splits the strip height, less edgePadding at both ends, into equal slots and clamps y above
   * and below. With top 0, height 260, edgePadding 0 and 26 sections, each slot is 10 px, so y =
   * 45 gives section 4.
   */
  private int getSectionForY(float y) {
    if (this.sections == null) {
      return 0;
    }
    if (this.sections.length == 0) {
      return 0;
    }

    if (y < this.bounds.top + this.edgePadding) {
      return 0;
    }
    if (y >= this.bounds.top + this.bounds.height() - this.edgePadding) {
      return this.sections.length - 1;
    }
    return (int) ((y - this.bounds.top - this.edgePadding) /
        ((this.bounds.height() - this.edgePadding * 2) /
            this.sections.length));
  }

  /**
   * Values outside IDLE..HIDING are ignored. IDLE and DRAGGING cancel pending ticks. SHOWING
   * starts from progress 0 with an immediate tick, and HIDING starts fully visible and waits 3000
   * ms before it fades.
   */
  private void setState(final int state) {
    if (state < STATE_IDLE || state > STATE_HIDING) {
      return;
    }

    this.state = state;
    long delay = 0;
    switch (this.state) {
      case STATE_IDLE:
        this.handler.removeMessages(WHAT_UPDATE_VISUAL_STATE);
        return;
      case STATE_SHOWING:
        this.progress = 0;
        delay = 0;
        break;
      case STATE_DRAGGING:
        this.handler.removeMessages(WHAT_UPDATE_VISUAL_STATE);
        return;
      case STATE_HIDING:
        this.progress = 1;
        delay = 3000;
        break;
      default:
        return;
    }

    this.scheduleMessage(delay);
  }

  /**
   * Removing the pending message first keeps at most one tick queued, so each call restarts the
   * wait instead of adding another.
   */
  private void scheduleMessage(final long delay) {
    this.handler.removeMessages(WHAT_UPDATE_VISUAL_STATE);
    this.handler.sendEmptyMessageAtTime(
        WHAT_UPDATE_VISUAL_STATE,
        SystemClock.uptimeMillis() + delay);
  }

  /**
   * In IDLE this starts the fade-in. In HIDING it re-enters HIDING, which resets progress to 1 and
   * restarts the 3-second wait. In the other states it does nothing.
   */
  public void toggleVisibility() {
    if (this.state == STATE_IDLE) {
      this.setState(STATE_SHOWING);
    } else if (this.state == STATE_HIDING) {
      this.setState(STATE_HIDING);
    }
  }

  public void setSize(final int w, final int h, final int oldw, final int oldh) {
    this.viewWidth = w;
    this.viewHeight = h;
    this.bounds = new RectF(
        w - this.edgePadding - this.indexWidth,
        this.edgePadding,
        w - this.edgePadding,
        h - this.edgePadding);
  }

  public void drawIndex(final Canvas canvas) {
    if (this.state == STATE_IDLE) {
      return;
    }

    Paint backgroundPaint = new Paint();
    backgroundPaint.setColor(Color.TRANSPARENT);
    backgroundPaint.setAntiAlias(true);

    canvas.drawRoundRect(this.bounds, (0) * this.density, (0) * this.density, backgroundPaint);

    if (this.sections != null && this.sections.length > 0) {
      Paint textPaint;

      if (this.selectedIndex >= 0) {
        Paint tipBackgroundPaint = new Paint();

        tipBackgroundPaint.setColor(0xff000000);

        tipBackgroundPaint.setAlpha(96);
        tipBackgroundPaint.setAntiAlias(true);
        tipBackgroundPaint.setShadowLayer(3, 0, 0,
            Color.argb(64, 0, 0, 0));

        textPaint = new Paint();
        textPaint.setColor(0xffffffff);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(50 * this.scaledDensity);

        // The label box is a square of side r, twice textPadding plus the 50sp text height,
        // centered in the view. The text is centered across it, with its baseline one padding plus
        // the ascent below the box top.
        float tipTextWidth = textPaint.measureText(this.sections[this.selectedIndex]);
        float r = 2 * this.textPadding + textPaint.descent() - textPaint.ascent();
        RectF rectF2 = new RectF((this.viewWidth - r) / 2, (this.viewHeight - r) / 2, (this.viewWidth - r) / 2 + r,
            (this.viewHeight - r) / 2 + r);

        canvas.drawRoundRect(rectF2, 5 * this.density, 5 * this.density, tipBackgroundPaint);

        canvas.drawText(
            this.sections[this.selectedIndex],
            rectF2.left + (r - tipTextWidth) / 2 - 1,
            rectF2.top + this.textPadding - textPaint.ascent() + 1,
            textPaint);
      }

      textPaint = new Paint();
      textPaint.setColor(Color.parseColor("#666666"));
      textPaint.setAlpha((int) (255 * this.progress));
      textPaint.setAntiAlias(true);
      textPaint.setTextSize(12 * this.scaledDensity);

      // Each label gets an equal slot of the strip height and is centered within that slot both
      // ways. Its alpha follows progress, so the labels fade with the strip.
      float indexItemHeight = (this.bounds.height() - 2 * this.edgePadding) / this.sections.length;
      float indexItemPadding = (indexItemHeight - (textPaint.descent() - textPaint.ascent())) / 2;

      for (int i = 0; i < this.sections.length; i++) {
        float paddingLeft = (this.indexWidth - textPaint.measureText(this.sections[i])) / 2;
        canvas.drawText(
            this.sections[i],
            this.bounds.left + paddingLeft,
            this.bounds.top + this.edgePadding + i * indexItemHeight + indexItemPadding - textPaint.ascent(),
            textPaint);
      }
    }
  }

  public void setAdapter(final Adapter adapter) {
    // A list with header views hands out its adapter wrapped; the sections are the wrapped one's.
    if (adapter instanceof HeaderViewListAdapter) {
      setAdapter(((HeaderViewListAdapter) adapter).getWrappedAdapter());
    } else if (adapter instanceof SectionIndexer) {
      this.sectionIndexer = (SectionIndexer) adapter;
      // getSections must return a String array or this cast throws. An adapter that is neither
      // wrapped nor an indexer leaves the earlier sections in place.
      this.sections = (String[]) this.sectionIndexer.getSections();
    }
  }

  /**
   * The right edge is never tested, so any x from the strip's left edge rightward counts as
   * inside.
   */
  public boolean containsPoint(final float x, final float y) {
    return x >= this.bounds.left &&
        y >= this.bounds.top &&
        y <= this.bounds.top + this.bounds.height();
  }

  public boolean onTouchEvent(final MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (this.state == STATE_IDLE) {
          return false;
        }
        if (this.containsPoint(event.getX(), event.getY())) {
          // Entering DRAGGING stops any fade, so a touch during the fade-in leaves progress where
          // it was. Header views are added to the position because the indexer belongs to the
          // unwrapped adapter.
          this.setState(STATE_DRAGGING);
          this.touching = true;
          this.selectedIndex = this.getSectionForY(event.getY());
          this.listView.setSelection(this.listView.getHeaderViewsCount()
              + this.sectionIndexer.getPositionForSection(this.selectedIndex));
          return true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (this.touching) {
          if (this.containsPoint(event.getX(), event.getY())) {
            this.selectedIndex = this.getSectionForY(event.getY());
            this.listView.setSelection(this.listView.getHeaderViewsCount()
                + this.sectionIndexer.getPositionForSection(this.selectedIndex));
          }
          // Moves stay consumed for as long as the touch that began on the strip lasts; outside
          // the strip the selection simply stops updating.
          return true;
        }
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (this.touching) {
          this.touching = false;
          this.selectedIndex = -1;
        }
        // Release clears the large label and, from DRAGGING, starts the delayed fade-out; the
        // event is never consumed here.
        if (this.state == STATE_DRAGGING) {
          setState(STATE_HIDING);
        }
        break;
      default:
        return false;
    }
    return false;
  }
}
