package lanvivel.commons.nearbydevices;

import java.util.Comparator;

import unnamed.PriorityData;

/**
 * Orders a panic's likely places by priority, highest first.
 */
public class SortByPriority implements Comparator<PriorityData.Entry> {

    @Override
    public int compare(PriorityData.Entry left, PriorityData.Entry right) {
        return Integer.compare(Integer.parseInt(right.getLocation().getPriority()), Integer.parseInt(left.getLocation().getPriority()));
    }
}
