/*
 * Stacks child widgets along one axis and moves keyboard focus among them. Children are kept in a
 * Vector, and their peers are mirrored into a FocusContainer that the panel exposes as its own
 * peer. Adding a child places it after the previous one, grows the container to cover visible
 * children and asks the parent panel to relayout the siblings after this panel, so size changes
 * ripple upward. setFocused cascades down to the child at focusIndex, while setFocusedChild walks
 * up the parent chain, keeping each level's index and state in step.
 */
package com.norlenor;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class LinearPanel extends Widget {
   protected FocusContainer canvas;
   /**
    * 0 advances x for each child, 1 advances y, and 2 leaves positions as given; the constructor
    * rejects any other value.
    */
   protected int orientation;
   /**
    * Cross-axis alignment: 0 centers and 2 aligns to the far edge; -1 leaves that coordinate
    * unchanged.
    */
   protected int alignment = -1;
   int alignOffset = 0;
   protected int spacing = 0;
   private int focusIndex = 0;
   protected Vector children = new Vector();

   public LinearPanel(int direction) {
      if(direction == 0 || direction == 1 || direction == 2) {
         this.orientation = direction;
         this.focusable = true;
         this.canvas = new FocusContainer(0, 0);
         this.canvas.setBorderSize(0);
         this.canvas.setBorderColor(0);
      } else {
         throw new IllegalArgumentException("orientation should be X_AXIS or Y_AXIS");
      }
   }

   public void setSize(int width, int height) {
      super.setSize(width, height);
      // For orientation 1 the cross size is width; every other orientation uses height. A zero
      // result skips the relayout.
      this.alignOffset = 0;
      if(this.orientation == 1 && this.alignment == 0) {
         this.alignOffset = width / 2;
      } else if(this.orientation == 1 && this.alignment == 2) {
         this.alignOffset = width;
      } else if(this.alignment == 0) {
         this.alignOffset = height / 2;
      } else if(this.alignment == 2) {
         this.alignOffset = height;
      }

      if(this.alignOffset != 0) {
         this.relayout(null);
      }

   }

   public LinearPanel() {
      this(1);
   }

   public void addChild(Widget child) {
      Widget previous = null;
      if(this.children.size() > 0) {
         previous = (Widget)this.children.elementAt(this.children.size() - 1);
      }

      // The new child is placed after the current last child. ScrollScreen instances skip
      // updateBounds, so their container does not grow and their parent is not asked to relayout.
      child.parent = this;
      this.children.addElement(child);
      this.layoutChild(child, previous);
      this.canvas.addChild(child.getPeer());
      if(!(this instanceof ScrollScreen)) {
         this.updateBounds();
      }

   }

   public void addText(String text) {
      this.addChild(new TextItemWidget(text));
   }

   public void clearChildren() {
      // The parent is not notified, so siblings in the parent keep their positions.
      for(int i = 0; i < this.children.size(); ++i) {
         ((Widget)this.children.elementAt(i)).parent = null;
      }

      FocusContainer peer;
      if((peer = this.canvas).children != null) {
         for(int i = 0; i < peer.children.length; ++i) {
            peer.children[i] = null;
         }

         peer.children = null;
      }

      this.canvas.setWidth(0);
      this.canvas.setHeight(0);
      this.children.removeAllElements();
      this.focusIndex = 0;
   }

   public final int getChildCount() {
      return this.children.size();
   }

   public void setBackground(Image bgImage) {
      this.canvas.background = bgImage;
      this.canvas.anchor = 0;
      this.canvas.setWidth(bgImage.getWidth());
      this.canvas.setHeight(bgImage.getHeight());
   }

   /**
    * Switches to center alignment on half of getHeight. Only the children after the first are
    * repositioned.
    */
   public final void alignCenter() {
      this.alignment = 0;
      // Half the width is used for either orientation, whereas setSize would use half the height
      // for orientation 0.
      this.alignOffset = this.getWidth() / 2;
      if(this.children.size() > 0) {
         this.relayout((Widget)this.children.elementAt(0));
      }

   }

   public void setFocused(boolean isFocused) {
      if(this.focusable) {
         super.setFocused(isFocused);
         Widget focused;
         // If the child at focusIndex cannot take focus, the next focusable child after it is
         // used, without wrapping; if there is none, no child is focused.
         if((focused = this.getFocused()) != null) {
            if(!focused.focusable && isFocused) {
               focused = this.findFocusable(true, false);
            }

            if(focused != null) {
               focused.setFocused(isFocused);
            }
         }

         if(this.parent != null) {
            this.parent.setFocusedChild(this, isFocused);
         }

      }
   }

   public final Widget getFocused() {
      Widget focused = null;
      if(this.focusIndex >= 0 && this.focusIndex < this.children.size()) {
         focused = (Widget)this.children.elementAt(this.focusIndex);
      }

      return focused;
   }

   public final void focusChild(Widget child) {
      if(child != null && this.children.contains(child)) {
         child.setFocused(true);
      }

   }

   protected final WidgetPeer getPeer() {
      return this.canvas;
   }

   public void layoutChild(Widget child, Widget prevChild) {
      int x = child.getX();
      int y = child.getY();
      if(this.orientation == 0) {
         if(this.alignment == 0) {
            // If the child is larger than the space around the reference line, the whole panel
            // shifts by the overflow first. For example, alignOffset 20 and a child 50 high shift
            // the panel by 5 and give y -5.
            if(child.getHeight() > 2 * this.alignOffset && this.alignOffset > 0) {
               this.shift(0, child.getHeight() / 2 - this.alignOffset);
            }

            y = this.alignOffset - child.getHeight() / 2;
         } else if(this.alignment == 2) {
            if(child.getHeight() > this.alignOffset && this.alignOffset > 0) {
               this.shift(0, child.getHeight() - this.alignOffset);
            }

            y = this.alignOffset - child.getHeight();
         }
      } else if(this.orientation == 1) {
         if(this.alignment == 0) {
            if(child.getWidth() > 2 * this.alignOffset && this.alignOffset > 0) {
               this.shift(child.getWidth() / 2 - this.alignOffset, 0);
            }

            x = this.alignOffset - child.getWidth() / 2;
         } else if(this.alignment == 2) {
            if(child.getWidth() > this.alignOffset && this.alignOffset > 0) {
               this.shift(child.getWidth() - this.alignOffset, 0);
            }

            x = this.alignOffset - child.getWidth();
         }
      }

      // Along the stacking axis the child follows prevChild plus spacing; the first child keeps
      // its current coordinate.
      if(prevChild != null) {
         if(this.orientation == 0) {
            x = prevChild.getX() + prevChild.getWidth() + this.spacing;
         } else if(this.orientation == 1) {
            y = prevChild.getY() + prevChild.getHeight() + this.spacing;
         }
      }

      child.setPosition(x, y);
   }

   final void shift(int offsetX, int offsetY) {
      // setPosition gets the moved coordinates, then the offset is subtracted again from this
      // panel's own x and y fields; each child's fields are moved directly, without setPosition.
      this.setPosition(this.x + offsetX, this.y + offsetY);
      this.x -= offsetX;
      this.y -= offsetY;

      for(int i = 0; i < this.children.size(); ++i) {
         Widget child = (Widget)this.children.elementAt(i);
         child.x += offsetX;
         child.y += offsetY;
      }

   }

   boolean handleKeyPressed(int keyCode) {
      boolean handled = false;
      if(this.getFocused() != null && this.getFocused().focusable) {
         handled = this.getFocused().handleKeyPressed(keyCode);
      }

      if(!handled) {
         // Only keys the focused child leaves unhandled move focus: with orientation 1, -1 goes
         // back and -2 forward; with orientation 0, -3 goes back and -4 forward. Movement does not
         // wrap, and orientation 2 never moves focus.
         if(this.orientation == 1 && keyCode == -1 || this.orientation == 0 && keyCode == -3) {
            handled = this.moveFocus(false, false);
         } else if(this.orientation == 1 && keyCode == -2 || this.orientation == 0 && keyCode == -4) {
            handled = this.moveFocus(true, false);
         }
      }

      return handled;
   }

   boolean handleKeyReleased(int keyCode) {
      return this.getFocused() != null && this.getFocused().focusable?this.getFocused().handleKeyReleased(keyCode):false;
   }

   final void relayout(Widget focusedChild) {
      // With null every child is laid out again; otherwise only the children after focusedChild
      // are, each against the one before it. If focusedChild is not a child, none move.
      boolean started = focusedChild == null;
      Widget previous = null;

      for(int i = 0; i < this.children.size(); ++i) {
         Widget child = (Widget)this.children.elementAt(i);
         if(started) {
            this.layoutChild(child, previous);
         } else if(child == focusedChild) {
            started = true;
         }

         previous = child;
      }

      if(!(this instanceof ScrollScreen)) {
         this.updateBounds();
      }

   }

   public final void clearBackground() {
      this.canvas.setBorderSize(0);
      this.canvas.setBorderColor(16777215);
   }

   private void updateBounds() {
      // Only grows the container, never shrinks it, and ignores hidden children.
      for(int i = 0; i < this.children.size(); ++i) {
         Widget child;
         if((child = (Widget)this.children.elementAt(i)).visible) {
            int right = child.getX() + child.getWidth();
            int bottom = child.getY() + child.getHeight();
            if(right > this.canvas.getWidth()) {
               this.canvas.setWidth(right);
            }

            if(bottom > this.canvas.getHeight()) {
               this.canvas.setHeight(bottom);
            }
         }
      }

      // The parent repositions the siblings after this panel, which may update its own bounds and
      // so reach its parent in turn.
      if(this.parent != null) {
         this.parent.relayout(this);
      }

   }

   final boolean moveFocus(boolean isNext, boolean hasFocus) {
      boolean moved = false;
      Widget target;
      if((target = this.findFocusable(isNext, hasFocus)) != null) {
         target.setFocused(true);
         moved = true;
      }

      return moved;
   }

   final Widget findFocusable(boolean isForward, boolean isFirst) {
      Widget found = null;
      int step = isForward?1:-1;
      int count = this.children.size();

      // Starts next to focusIndex, never at it, and stops at the list end. With isFirst and no
      // match, the other direction is searched once; with focusIndex 2 of 4 and child 3 not
      // focusable, a forward search then tries 1 and 0.
      for(int i = this.focusIndex + step; isForward?i < count:i >= 0; i += step) {
         Widget candidate;
         if((candidate = (Widget)this.children.elementAt(i)) != null && candidate.focusable) {
            found = candidate;
            break;
         }
      }

      if(isFirst && found == null) {
         found = this.findFocusable(!isForward, false);
      }

      return found;
   }

   final void setFocusedChild(Widget child, boolean focused) {
      LinearPanel panel = this;

      while(true) {
         Widget current = panel.getFocused();
         // If child is not the current focus and is gaining it, the old focus is cleared,
         // focusIndex moves to child, and setFocused cascades back down to it. If child is already
         // current but in the other state, only this panel's own state changes, and the walk moves
         // up one level with this panel as the child.
         if(child != current || current.isSelected() == focused) {
            if(child != current && focused) {
               current.setFocused(false);
               panel.focusIndex = panel.children.indexOf(child);
               panel.setFocused(focused);
            }

            return;
         }

         // Update the panel's own state without cascading into its children.
         panel.setOwnFocused(focused);
         if(panel.parent == null) {
            break;
         }

         LinearPanel parentPanel = panel.parent;
         child = panel;
         panel = parentPanel;
      }

   }

   public final void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   /**
    * Calls the inherited setFocused, bypassing this class's override, which would cascade to the
    * focused child and notify the parent.
    */
   private void setOwnFocused(boolean focused) {
      super.setFocused(focused);
   }
}
