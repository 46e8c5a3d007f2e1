/*
 * Lets the user drag child views between registered drop zones inside this layout, where each zone
 * maps to the list of draggable views it holds and proxy views can stand in for a zone as a drop
 * target. On touch down the view under the finger leaves its zone and joins this layout so it can
 * follow the finger. On move it is shifted by the finger offset and the first multi-swap zone gets
 * gap updates. On up or cancel it goes into the zone it overlaps most and the listener is
 * notified.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DraggableRelativeLayout extends RelativeLayout {

    /**
     * Registered zones are the keys, so only these are searched for a grab, and the drop adds the
     * view to the chosen zone's list here.
     */
    private HashMap<ViewGroup, ArrayList<View>> dropZonesContent = new HashMap<ViewGroup, ArrayList<View>>();
    /**
     * Proxies are checked before real zones in findNearestDropZone, and a proxy's zone must also
     * be registered here, since the drop adds the view to that zone's content list.
     */
    private HashMap<View, ViewGroup> dropZonesProxies = new HashMap<View, ViewGroup>(); //View - ViewGroup, który zarz¹dza dropZone
    /**
     * Zones listed here keep their existing views when another is dropped in; any other zone hands
     * them to defaultMultiDropZone.
     */
    private ArrayList<ViewGroup> multiDropZones = new ArrayList<ViewGroup>();
    /**
     * Only the first entry is used for gap updates and insert positions, and it is cast to
     * FlowLayout.
     */
    private ArrayList<ViewGroup> multiSwapDropZones = new ArrayList<ViewGroup>();
    private HashMap<View, Rect> viewsPositions = new HashMap<View, Rect>();
    private ViewGroup draggedViewParent;
    /**
     * Last touch point in this layout's coordinates; startX and startY keep the touch-down point
     * so moves are applied as offsets from it.
     */
    private int x;
    private int y;
    private int startX;
    private int startY;
    private View draggedView;
    /**
     * Position of the dragged view relative to this layout at touch-down; every move and the drop
     * are computed as startRect shifted by the finger offset.
     */
    private Rect startRect;
    private onChangeListener listener;
    /**
     * Position of the first multi-swap zone at touch-down, used to turn layout coordinates into
     * coordinates inside that zone.
     */
    private Rect swapDropRelPos;
    private ViewGroup defaultMultiDropZone;
    private boolean dragEnabled = true;

    public DraggableRelativeLayout(Context context) {
        super(context);
    }

    public DraggableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Registers dropZone if needed and appends the view to its list; a view added twice is listed
     * twice.
     */
    public void addDraggableView(View view, ViewGroup dropZone) {
        //sprawdz czy dropZone jest zgloszony
        if (dropZonesContent.get(dropZone) == null)
            dropZonesContent.put(dropZone, new ArrayList<View>());
        dropZonesContent.get(dropZone).add(view);
    }

    public void addDropZone(ViewGroup dropZone) {
        if (!dropZonesContent.containsKey(dropZone))
            dropZonesContent.put(dropZone, new ArrayList<View>());
    }

    /**
     * Dodaje drop zone, do którego mog¹ byæ wrzucane klocki.
     */
    public void addMultiDropZone(ViewGroup dropZone) {
        if (!multiDropZones.contains(dropZone))
            multiDropZones.add(dropZone);
        addDropZone(dropZone);
    }

    /**
     * Dodaje drop zone, do którego mog¹ byæ wrzucane klocki, które
     * uk³adane s¹ na siebie wzajemnie (wstawiane na miejse zwalniane
     * przez inne klocki). Wywoluje {@link #addMultiDropZone(ViewGroup)}.
     */
    public void addMultiSwapDropZone(ViewGroup dropZone) {
        if (!multiSwapDropZones.contains(dropZone))
            multiSwapDropZones.add(dropZone);
        addMultiDropZone(dropZone);
    }

    /**
     * Ustawia proksiego dla danego drop zone.
     */
    public void setDropZoneProxy(View proxy, ViewGroup dropZone) {
        dropZonesProxies.put(proxy, dropZone);
    }

    /**
     * Ustawia drop zone, do którego nale¿y wrzuciæ klocek upuszczony
     * przez u¿ytkownika bezpoœrednio na t³o.
     */
    public void setDefaultMultiDropZone(ViewGroup dropZone) {
        // Also registered as a multi zone, so it keeps its own views and has a content list to
        // receive evicted ones.
        defaultMultiDropZone = dropZone;
        this.addMultiDropZone(dropZone);
    }

    public void clearDropZones() {
        dropZonesContent.clear();
        dropZonesProxies.clear();
        multiDropZones.clear();
        multiSwapDropZones.clear();
        viewsPositions.clear();
    }

    /**
     * Zerowanie wszystkich drop zones, ale nie z zale¿noœci
     * proxy-view
     */
    public void clearContent() {

        // Empties each zone's list but keeps the zones, the multi and swap registrations and the
        // proxies.
        for (ArrayList<View> drp : dropZonesContent.values()) {
            drp.clear();
        }

        viewsPositions.clear();

    }

    /**
     * Tymczasowo blokuje lub odblokowuje mozliwosc przesuwania widokow
     */
    public void setDragEnabledState(boolean state) {
        dragEnabled = state;
    }

    public View getDraggedView() {
        return draggedView;
    }

    public void setOnChangeListener(onChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Podaje pozycjê widoku wzgledem tego layoutu.
     */
    private Rect getViewAbsolutePosition(View view) {
        // Starts from the view's bounds in its parent and adds each ancestor's left and top until
        // this layout is reached; a view at left 10 inside a zone at left 50 that sits directly in
        // this layout yields left 60.
        Rect rc = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent.equals(this))
                break;
            if (parent instanceof View) {
                rc.left += ((View) parent).getLeft();
                rc.right += ((View) parent).getLeft();
                rc.top += ((View) parent).getTop();
                rc.bottom += ((View) parent).getTop();
            }
            parent = parent.getParent();
        }
        return rc;
    }

    /**
     * Wyszukuje drop zone znajdujacy sie we wskazanym punkcie.
     */
    private ViewGroup findDropZoneByPosition(int x, int y) {
        // HashMap iteration order decides which zone wins when zones overlap at the point.
        for (Map.Entry<ViewGroup, ArrayList<View>> entry : dropZonesContent.entrySet()) {
            Rect drop_pos = getViewAbsolutePosition(entry.getKey());
            if (drop_pos.contains(x, y))
                return entry.getKey();
        }
        return null;
    }

    /**
     * Wyszukuje widok znajduj¹cy siê we wskazanym punkcie. Przeszukuje tylko wskazane drop zone.
     */
    private View findViewInDropZoneByPosition(ViewGroup dropZone, int x, int y) {
        ArrayList<View> views = dropZonesContent.get(dropZone);
        if (views == null)
            return null;
        for (View view : views) {
            Rect view_pos = getViewAbsolutePosition(view);
            if (view_pos.contains(x, y))
                return view;
        }
        return null;
    }

    /**
     * Wyszukuje drop zone najbli¿ej pozycji okreœlonej przez wskazany prostok¹t. W przypadku nak³adania sie
     * zwraca obszar o najwiêkszym polu. W przypadku braku nak³adania zwraca domyœlny multi drop zone lub
     * drop zone, z ktorego pochodzi przeci¹gany klocek.
     */
    private ViewGroup findNearestDropZone(Rect pos) {
        ViewGroup bestDropZone = null;
        long bestSquare = 0;

        for (Map.Entry<View, ViewGroup> entry : dropZonesProxies.entrySet()) {
            Rect drop_pos = getViewAbsolutePosition(entry.getKey());
            // Rect.intersect replaces drop_pos with the overlap, so square is the overlap area,
            // not the zone's area: a zone overlapped by the view over 30x40 pixels scores 1200.
            if (drop_pos.intersect(pos)) {
                long square = drop_pos.height() * drop_pos.width();
                if (square > bestSquare) {
                    bestSquare = square;
                    bestDropZone = entry.getValue();
                }
            }
        }

        // A real zone must have a strictly larger overlap than the best proxy to win, so on a tie
        // the proxy's zone is kept.
        for (Map.Entry<ViewGroup, ArrayList<View>> entry : dropZonesContent.entrySet()) {
            Rect drop_pos = getViewAbsolutePosition(entry.getKey());
            if (drop_pos.intersect(pos)) {
                long square = drop_pos.height() * drop_pos.width();
                if (square > bestSquare) {
                    bestSquare = square;
                    bestDropZone = entry.getKey();
                }
            }
        }

        // With no overlap at all the view goes to the default multi zone, or back to the zone it
        // came from.
        if (bestDropZone == null) {
            bestDropZone = defaultMultiDropZone;
            if (bestDropZone == null)
                bestDropZone = draggedViewParent;
        }
        return bestDropZone;
    }


    /**
     * Uzupe³nia pozycje wszystkich klocków znajduj¹cych sie w
     * drop zones.
     */
    private void fillViewsPositions() {
        for (ArrayList<View> currentDropZone : dropZonesContent.values())
            for (View view : currentDropZone)
                viewsPositions.put(view, getViewAbsolutePosition(view));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are still consumed while dragging is disabled, so they do not reach views below.
        if (!dragEnabled)
            return true;
        x = (int) ev.getX();
        y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A grab needs a registered zone under the finger and one of its listed views
                // under the finger; otherwise draggedView stays null and the following moves and
                // the lift are ignored.
                draggedViewParent = findDropZoneByPosition(x, y);
                if (draggedViewParent == null)
                    break;
                draggedView = findViewInDropZoneByPosition(draggedViewParent, x, y);
                if (draggedView == null)
                    break;
                //Ustawia swapDropRelPos relatywne jezeli jest jakies multi swap drop zone
                if (!multiSwapDropZones.isEmpty())
                    swapDropRelPos = getViewAbsolutePosition(multiSwapDropZones.get(0));
                startRect = getViewAbsolutePosition(draggedView);
                startX = x;
                startY = y;
                // The view is hidden while it moves into this layout; the one-shot layout listener
                // puts it back at startRect and shows it after the next layout pass, so it is
                // never seen where that pass places it.
                draggedView.setVisibility(View.INVISIBLE);
                draggedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // draggedView is read from the field, so if a drop has already set it to
                        // null the call throws and is ignored.
                        try {
                            draggedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            draggedView.layout(startRect.left, startRect.top, startRect.right, startRect.bottom);
                            draggedView.setVisibility(View.VISIBLE);
                        } catch (NullPointerException e) {

                        }
                    }
                });
                // Removing it from the zone's list before reparenting keeps the list matching the
                // zone's children during the drag.
                dropZonesContent.get(draggedViewParent).remove(draggedView);
                draggedViewParent.removeView(draggedView);
                this.addView(draggedView);
                if (listener != null)
                    listener.onGrabCompleted(draggedView, draggedViewParent);
                // Snapshot of every listed view's position, taken after the dragged view has left
                // its list.
                if (!multiSwapDropZones.isEmpty())
                    fillViewsPositions();
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedView == null)
                    break;
                // Touch-down at (100, 200) with startRect (80, 180, 140, 240) and a move to (130,
                // 210) gives dx 30, dy 10 and lays the view out at (110, 190, 170, 250).
                int dx = x - startX;
                int dy = y - startY;
                draggedView.layout(startRect.left + dx, startRect.top + dy, startRect.right + dx, startRect.bottom + dy);
                if (!multiSwapDropZones.isEmpty()) {
                    Rect loc = new Rect(startRect.left + dx, startRect.top + dy, startRect.right + dx, startRect.bottom + dy);
                    // Only when the view overlaps the first multi-swap zone is its rect shifted
                    // into that zone's coordinates and passed to updateGap.
                    if (Rect.intersects(swapDropRelPos, loc)) {
                        loc.offset(-swapDropRelPos.left, -swapDropRelPos.top);
                        ((FlowLayout) multiSwapDropZones.get(0)).updateGap(loc);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag, as when a parent takes the touch over, drops the view back
                // where it was grabbed.
                x = startX;
                y = startY;
            case MotionEvent.ACTION_UP:
                if (draggedView == null)
                    break;
                dx = x - startX;
                dy = y - startY;
                Rect stopRect = new Rect(startRect.left + dx, startRect.top + dy, startRect.right + dx, startRect.bottom + dy);
                // Never null here, because the fallback is the default multi zone or
                // draggedViewParent, which the grab set.
                ViewGroup nearestDropZone = findNearestDropZone(stopRect);
                int swapPos = -1;
                // Any multi-swap zone qualifies here, but the insert position always comes from
                // the first one; -1 from getPosition appends the view instead.
                if (multiSwapDropZones.contains(nearestDropZone)) {
                    stopRect.offset(-swapDropRelPos.left, -swapDropRelPos.top);
                    swapPos = ((FlowLayout) multiSwapDropZones.get(0)).getPosition(stopRect);
                }
                this.removeView(draggedView);
                if (swapPos != -1)
                    nearestDropZone.addView(draggedView, swapPos);
                else
                    nearestDropZone.addView(draggedView);
                draggedView.setVisibility(View.VISIBLE);
                if (!nearestDropZone.equals(draggedViewParent)) {
                    ArrayList<View> draggableViews = dropZonesContent.get(nearestDropZone);
                    if (!draggableViews.isEmpty()) {
                        //A non-multi drop zone gives its previous content to the default multi drop zone
                        if (!multiDropZones.contains(nearestDropZone) && defaultMultiDropZone != null) {
                            for (View draggableView : draggableViews) {
                                nearestDropZone.removeView(draggableView);
                                defaultMultiDropZone.addView(draggableView);
                                dropZonesContent.get(defaultMultiDropZone).add(draggableView);
                            }
                            // The evicted views are moved before the dragged view joins the list,
                            // so it stays in the target; without a default multi zone the target
                            // simply holds one more view.
                            dropZonesContent.get(nearestDropZone).clear();
                        }
                    }
                }
                dropZonesContent.get(nearestDropZone).add(draggedView);
                if (listener != null)
                    listener.onDropCompleted(draggedView, nearestDropZone);
                // Clearing the drag state makes later moves and lifts ignored until the next
                // successful grab.
                draggedView = null;
                draggedViewParent = null;
                break;
        }
        return true;
    }

    /**
     * Interfejs nas³uchiwacza zdarzeñ. Zapewnia powiadamianie
     * o chwyceniu i upuszczeniu widoku.
     */
    public static interface onChangeListener {

        /**
         * Wywo³ywane, gdy u¿ytkownik upuœci widok <tt>view</tt>
         * w drop zone <tt>dropZone</tt>
         */
        public void onDropCompleted(View view, ViewGroup dropZone);

        /**
         * Wywo³ywane, gdy u¿ytkownik przeci¹gnie widok <tt>view</tt>
         * z drop zone <tt>dropZone</tt>.
         */
        public void onGrabCompleted(View view, ViewGroup dropZone);

    }

}
