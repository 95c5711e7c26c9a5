/*
 * Keeps a set of elements sorted by z-order and defers every change to it. add, remove and reorder
 * only queue the element in a list with its own lock, and gameStep applies the queues after
 * stepping, so the sorted set is never altered while it is iterated. gameStep runs four phases in
 * order: step each element not queued for removal, drop the removal queue after onRemove, insert
 * the add queue after setElementContainer and onAdd, then re-sort reordered elements. A failure
 * outside a single element's call logs a code 0, 1 or 2 and skips the later phases until the next
 * call.
 */
package game.elements;

import app.CoreApplication;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class ElementSet {
    private final Set<Element> elements;
    private final ArrayList<Element> addElements = new ArrayList<Element>();
    private final ArrayList<Element> removeElements = new ArrayList<Element>();
    private final ArrayList<Element> reorderElements = new ArrayList<Element>();

    /**
     * These snapshots are reused on every step. Each queue is copied here and cleared under its
     * lock, so callbacks can queue new changes without the lock being held, and those changes wait
     * for the next step.
     */
    private final ArrayList<Element> tmpRemoveArray = new ArrayList<Element>(removeElements);
    private final ArrayList<Element> tmpAddArray = new ArrayList<Element>(addElements);

    private final String name;


    public ElementSet(String name) {
        // ordered by z-order, then by element number
        elements = new TreeSet<>(new Comparator<Element>() {
           @Override
           public int compare(Element o1, Element o2) {
                int z1 = o1.getzOrder();
                int z2 = o2.getzOrder();
                if (z1 != z2) return Integer.compare(z1, z2);
                return Integer.compare(o1.getNo(), o2.getNo());
            }
        });

        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<Element> getElements() {
        return elements;
    }

    public void add(Element element) {
        synchronized (addElements) {
            addElements.add(element);
        }
    }

    public void remove(Element element) {
        boolean alreadyQueued = false;
        synchronized (removeElements) {
            // A second request for the same element is only logged, never queued twice.
            if (removeElements.contains(element)) alreadyQueued = true;
            else {
                removeElements.add(element);
            }
        }
        if (alreadyQueued)
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.remove() %s already in removeElements!", element.getName()));
    }

    public boolean contains(Element element) {
        // Pending additions count as contained, and elements queued for removal still count until
        // gameStep removes them.
        synchronized (addElements) {
            synchronized (elements) {
                return addElements.contains(element) || elements.contains(element);
            }
        }
    }

    public void reorder(Element element, int zOrder) {
        synchronized (reorderElements) {
            // Repeated requests keep one entry and the last zOrder wins; the value is staged in
            // newzOrder so the sort key does not change while the element is still in the set.
            if (!reorderElements.contains(element))
                reorderElements.add(element);
            element.setNewzOrder(zOrder);
        }
    }

    public void clear() {
        // Each collection is cleared under its own lock in turn, so the four are not cleared as
        // one step.
        synchronized (elements) {
            elements.clear();
        }

        synchronized (addElements) {
            addElements.clear();
        }

        synchronized (removeElements) {
            removeElements.clear();
        }

        synchronized (reorderElements) {
            reorderElements.clear();
        }
    }

    public void gameStep(double elapsedTimeS) {
        int i = 0;
        try {
            synchronized (elements) {
                for (Iterator<Element> iterator = elements.iterator(); iterator.hasNext(); ) {
                    Element element = iterator.next();
                    // Counts stepped positions for the error logs only.
                    i++;
                    synchronized (removeElements) {
                        if (removeElements.contains(element)) continue;
                    }
                    if (element == null) continue;

                    try {
                        // A throwing element is logged and the loop goes on with the next one.
                        element.gameStep(elapsedTimeS);
                    } catch (Exception e) {
                        CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.gameStep() %d/%d (%s) err=%s", i, elements.size(), element.getName(), e.getMessage()), true);
                    }
                }
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.gameStep() err=%d", 0), true);
            return;
        }

        try {
            tmpRemoveArray.clear();
            synchronized (removeElements) {
                tmpRemoveArray.addAll(removeElements);
                removeElements.clear();
            }

            // onRemove runs while the element is still in the set.
            for (Element element : tmpRemoveArray) {
                try {
                    element.onRemove();
                } catch (Exception e) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.gameStep() %d/%d (%s) removeArray.onRemove() err=%s", i, elements.size(), element.getName(), e.getMessage()), true);
                }
            }

            int sizeBefore;
            int sizeAfter, removedCount;
            synchronized (elements) {
                // Logs queued elements that are not in the set, for example one added and removed
                // before a single step, whose add is still pending because removals run first.
                for (Element e : tmpRemoveArray)
                    if (!elements.contains(e))
                        CoreApplication.logMsg(String.format("ElementSet.gameStep() removeElements contained (%s) not in elements.", e.getName()));
                sizeBefore = elements.size();
                elements.removeAll(tmpRemoveArray);
                synchronized (reorderElements) {
                    // Dropping them from the reorder queue keeps the reorder phase below from
                    // putting them back.
                    reorderElements.removeAll(tmpRemoveArray);
                }
                sizeAfter = elements.size();
                removedCount = tmpRemoveArray.size();
            }

            // Example: 10 before, 3 queued but only 2 present leaves 8, and 10 != 8 + 3 triggers
            // the log.
            if (sizeBefore != sizeAfter + removedCount)
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.gameStep() removeElements nesoulad: %d != %d + %d", sizeBefore, sizeAfter, removedCount));
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.gameStep() err=%d", 1), true);
            return;
        }

        try {
            tmpAddArray.clear();
            synchronized (addElements) {
                tmpAddArray.addAll(addElements);
                addElements.clear();
            }

            // onAdd runs with the container already set but before the element is inserted into
            // the set.
            for (Element e : tmpAddArray) try {
                e.setElementContainer(this);
                e.onAdd();
            } catch (Exception ex) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.gameStep() addArray %s.onAdd() %d/%d err=%s", e.getName(), i, elements.size(), ex.getMessage()), true);
            }

            synchronized (elements) {
                elements.addAll(tmpAddArray);

                // reordered elements are taken out and put back so the set re-sorts them
                if (!reorderElements.isEmpty()) {
                    boolean changed = true;
                    while (changed) {
                        synchronized (reorderElements) {
                            // removeAll still finds the elements by their old zOrder; only after
                            // they are out is newzOrder applied, and re-adding sorts them into
                            // their new places.
                            changed = elements.removeAll(reorderElements);
                        }
                    }
                    for (Element e : reorderElements)
                        e.useNewzOrder();
                    elements.addAll(reorderElements);
                    reorderElements.clear();
                }
            }


        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.gameStep() err=%d", 2), true);
            return;
        }
    }
}
