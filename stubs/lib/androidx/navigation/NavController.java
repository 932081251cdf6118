// Stand-in for androidx.navigation.NavController (Navigation 1.0): a graph read from res/navigation, a fragment back stack and activity destinations.
package androidx.navigation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavController {

    /** Told about every change of the current destination. */
    public interface OnDestinationChangedListener {
        void onDestinationChanged(NavController controller, int destinationId, CharSequence label);
    }

    private static class Destination {
        int id;
        String className;
        CharSequence label;
        boolean activity;
        final Map<Integer, Integer> actions = new HashMap<>();
    }

    private final Context context;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final Map<Integer, Destination> destinations = new HashMap<>();
    private final Map<Integer, Integer> allActions = new HashMap<>();
    private final List<Integer> backStack = new ArrayList<>();
    private final List<OnDestinationChangedListener> listeners = new ArrayList<>();
    private int startDestination;

    public NavController(Context context, FragmentManager fragmentManager, int containerId) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        // Back presses pop the fragment manager's stack directly; keep the destination stack in step.
        fragmentManager.addOnBackStackChangedListener(() -> {
            int size = fragmentManager.getBackStackEntryCount() + 1;
            if (size < backStack.size()) {
                while (backStack.size() > size) {
                    backStack.remove(backStack.size() - 1);
                }
                dispatchChanged();
            }
        });
    }

    /** Reads a navigation graph: startDestination, fragment destinations (id, name, label) and their actions. */
    public void setGraph(int graphResId) {
        XmlResourceParser parser = context.getResources().getXml(graphResId);
        try {
            Destination current = null;
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("navigation".equals(tag)) {
                    startDestination = attrRes(parser, com.dm.mmc.R.attr.startDestination);
                } else if ("action".equals(tag)) {
                    int id = attrRes(parser, android.R.attr.id);
                    int dest = attrRes(parser, com.dm.mmc.R.attr.destination);
                    allActions.put(id, dest);
                    if (current != null) {
                        current.actions.put(id, dest);
                    }
                } else {
                    current = new Destination();
                    current.id = attrRes(parser, android.R.attr.id);
                    current.activity = "activity".equals(tag);
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        int nameRes = parser.getAttributeNameResource(i);
                        if (nameRes == android.R.attr.name) {
                            current.className = parser.getAttributeValue(i);
                        } else if (nameRes == android.R.attr.label) {
                            int res = parser.getAttributeResourceValue(i, 0);
                            current.label = res != 0 ? context.getText(res) : parser.getAttributeValue(i);
                        }
                    }
                    destinations.put(current.id, current);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read navigation graph " + graphResId, e);
        } finally {
            parser.close();
        }
    }

    private static int attrRes(XmlResourceParser parser, int attr) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (parser.getAttributeNameResource(i) == attr) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    /** Shows the start destination (no back stack entry). */
    public void navigateToStart() {
        backStack.clear();
        backStack.add(startDestination);
        fragmentManager.beginTransaction().replace(containerId, newFragment(startDestination)).commit();
        dispatchChanged();
    }

    /** Follows an action of the current destination (or any action, or a destination id). */
    public void navigate(int resId) {
        navigate(resId, null);
    }

    /** As navigate(resId); an activity destination is started with args as its intent's extras. */
    public void navigate(int resId, android.os.Bundle args) {
        Destination current = destinations.get(getCurrentDestinationId());
        Integer dest = current != null ? current.actions.get(resId) : null;
        if (dest == null) {
            dest = allActions.get(resId);
        }
        if (dest == null && destinations.containsKey(resId)) {
            dest = resId;
        }
        if (dest == null) {
            throw new IllegalArgumentException("navigation destination " + resId + " is unknown to this NavController");
        }
        Destination d = destinations.get(dest);
        if (d != null && d.activity) {
            android.content.Intent intent = new android.content.Intent().setClassName(context, d.className);
            context.startActivity(args == null ? intent : intent.putExtras(args));
            return;
        }
        push(dest);
    }

    private void push(int dest) {
        backStack.add(dest);
        fragmentManager.beginTransaction()
                .replace(containerId, newFragment(dest))
                .addToBackStack(String.valueOf(dest))
                .commit();
        dispatchChanged();
    }

    /** Selects a top-level destination: returns to the start destination, then goes to dest. */
    public boolean navigateTop(int dest) {
        if (!destinations.containsKey(dest)) {
            return false;
        }
        if (dest == getCurrentDestinationId()) {
            return true;
        }
        if (backStack.size() > 1) {
            fragmentManager.executePendingTransactions();
            while (backStack.size() > 1) {
                backStack.remove(backStack.size() - 1);
            }
            fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (dest == startDestination) {
            dispatchChanged();
        } else {
            push(dest);
        }
        return true;
    }

    public boolean navigateUp() {
        if (backStack.size() <= 1) {
            return false;
        }
        if (fragmentManager.getBackStackEntryCount() + 1 < backStack.size()) {
            // The fragment manager is popping this destination already (a back press): its listener keeps the stack in step.
            return true;
        }
        backStack.remove(backStack.size() - 1);
        fragmentManager.popBackStackImmediate();
        dispatchChanged();
        return true;
    }

    public boolean canNavigateUp() {
        return backStack.size() > 1;
    }

    public int getCurrentDestinationId() {
        return backStack.isEmpty() ? 0 : backStack.get(backStack.size() - 1);
    }

    public CharSequence getCurrentLabel() {
        Destination d = destinations.get(getCurrentDestinationId());
        return d != null ? d.label : null;
    }

    public void addOnDestinationChangedListener(OnDestinationChangedListener listener) {
        listeners.add(listener);
        if (!backStack.isEmpty()) {
            listener.onDestinationChanged(this, getCurrentDestinationId(), getCurrentLabel());
        }
    }

    private void dispatchChanged() {
        for (OnDestinationChangedListener l : new ArrayList<>(listeners)) {
            l.onDestinationChanged(this, getCurrentDestinationId(), getCurrentLabel());
        }
    }

    private Fragment newFragment(int dest) {
        Destination d = destinations.get(dest);
        if (d == null || d.className == null) {
            throw new IllegalArgumentException("navigation destination " + dest + " has no fragment class");
        }
        return Fragment.instantiate(context, d.className);
    }
}
