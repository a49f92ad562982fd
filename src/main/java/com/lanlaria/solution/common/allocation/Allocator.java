package com.lanlaria.solution.common.allocation;

/**
 * Allocates available values from a list defined by NumberSeries objects.
 * 
 */
public class Allocator {
    
    /**
     * Available value list.
     */
    private NumberRange available = new NumberRange();
    
    /**
     * Used values list.
     */
    private NumberRange used = new NumberRange();
    
    /**
     * Whether the next() method will return to the lowest value when it reaches the highest value, or
     * will throw a NoMoreValuesException.
     */
    private boolean allowWrap = true;
    
    /**
     * Create an allocator with no available values.  Available values must be added
     * with one of the <code>addAvailable</code> methods for <code>next()</code> to find values.
     *
     */
    public Allocator() {
        
    }
    
    /**
     * Allocate values from number range specification.  Format is "from1-to1,value2,from3-to3".
     * 
     * @param availableRangeSpec Range specification, e.g. "<code>14000-14099,15000,16000-16099</code>"
     * @throws IllegalArgumentException If the range specification cannot be parsed
     */
    public Allocator(String availableRangeSpec) throws IllegalArgumentException {
        addAvailable(availableRangeSpec);
    }
    
    /**
     * Add an <code>NumberSeries</code> to the available values.
     * 
     * @param numberSeries NumberSeries to add to available values
     */
    public void addAvailable(NumberSeries numberSeries) {
        available.add(numberSeries);
    }
    
    /**
     * Add an <code>NumberRange</code> to the available values.
     * 
     * @param range NumberRange to add to available values
     */
    public void addAvailable(NumberRange range) {
        available.add(range);
    }
    
    /**
     * Set the <code>NumberRange</code> of available values.
     * 
     * @param range NumberRange to set to the available values
     */
    public void setAvailable(NumberRange range) {
        // The given range is kept by reference, not copied, so later changes made through the
        // caller's reference change what this allocator offers.
        available = range;
    }
    
    /**
     * Add number range to the available values.  Format is "<code>from1-to1,value2,from3-to3</code>".
     * 
     * @param availableRangeSpec Range specification, e.g. "<code>14000-14099,15000,16000-16099</code>"
     * @throws IllegalArgumentException If the range specification cannot be parsed
     */
    public void addAvailable(String availableRangeSpec) throws IllegalArgumentException {
        available.add(availableRangeSpec);
    }

    /**
     * @return number of available values
     */
    public int getAvailableCount() {
        return available.getCount();
    }

    
    /**
     * Add a single used value that should be skipped when allocating next values.
     * 
     * @param usedValue value that is used and should be skipped
     */
    public void addUsed(int usedValue) {
        used.add(new NumberSeries(usedValue));
    }

    /**
     * Remove a single used value so it can be reallocated.
     *
     * @param usedValue value that is no longer used
     */
    public void removeUsed(int usedValue) {
        used.remove(new NumberSeries(usedValue));
    }

    /**
     * Add known used values that should be skipped when allocating next values.
     * 
     * @param numberSeries series that is used and should be skipped
     */
    public void addUsed(NumberSeries numberSeries) {
        used.add(numberSeries);
    }

    /**
     * Add known used values that should be skipped when allocating next values.
     * 
     * @param range range that is used and should be skipped
     */
    public void addUsed(NumberRange range) {
        used.add(range);
    }

    /**
     * Set the <code>NumberRange</code> of used values.
     * 
     * @param range NumberRange to set the used values to
     */
    public void setUsed(NumberRange range) {
        // The given range is kept by reference; values added later by the caller count as used,
        // and removeUsed() changes the caller's range as well.
        used = range;
    }
    
    /**
     * Add used number range to the used values.  Format is "<code>from1-to1,value2,from3-to3</code>".
     * 
     * @param usedRangeSpec Range specification, e.g. "<code>14000-14099,15000,16000-16099</code>"
     * @throws IllegalArgumentException If the range specification cannot be parsed
     */
    public void addUsed(String usedRangeSpec) throws IllegalArgumentException {
        used.add(usedRangeSpec);
    }
    
    /**
     * @return Whether the next() method will return to the lowest value when it reaches the highest value, or
     * will throw a NoMoreValuesException.
     */
    public boolean allowWrap() {
        return allowWrap;
    }

    /**
     * Set whether the next() method will return to the lowest value when it reaches the highest value, or
     * will throw a NoMoreValuesException.
     * 
     * @param allowWrap if true, next() should wrap to the lowest value
     */
    public void setAllowWrap(boolean allowWrap) {
        this.allowWrap = allowWrap;
    }

    /**
     * Returns the next unused <code>int</code> value in order after <code>after</code>.
     * 
     * @param after Previous value, or zero to get first value
     * @return Next integer after previous
     * @throws NoMoreValuesException if there are no more values available in the range
     */
    public int next(int after) throws NoMoreValuesException {
        // An empty range is checked first, since nextAvailable() would index into an empty list
        // and fail with an index error instead of this exception.
        if (available.isEmpty()) {
            throw new NoMoreValuesException("Number range is empty - unable to allocate value.");
        }
        NumberSeries nextAvailable = available.nextAvailable(after, allowWrap());
        if (nextAvailable == null) {
            throw new NoMoreValuesException("No values available after \"" + after
                    + "\" in number range: " + available.toString());
        }
        // The index of the first series tried is kept so the loop below can tell when it has
        // wrapped all the way round and every series is used.
        int initialIndex = available.indexOf(nextAvailable);
        int next;
        // If after lies inside the series below its top, allocation resumes just after it;
        // otherwise (also on wrapping back to it) it starts at the series' lowest value, for
        // example after=0 with 14000-14099 gives 14000.
        if (nextAvailable.contains(after) && after < nextAvailable.to()) {
            next = after + 1;
        } else {
            next = nextAvailable.from();
        }
        int currentIndex = initialIndex;
        // Each pass either returns a free value, skips past a used block in the same series, or
        // moves on to another series; returning to the initial series ends the search.
        for (;;) {
            NumberSeries usedMatch = used.sortedSearch(next, false);
            if (usedMatch == null) {
                return next;
            } else if (nextAvailable.contains(usedMatch.to() + 1)) {
                next = usedMatch.to() + 1;                
            } else {
                nextAvailable = available.nextAvailable(usedMatch.to(), allowWrap());
                if (nextAvailable == null) {
                    throw new NoMoreValuesException("No unused values available after \"" + after
                            + "\" in number range: " + available.toString());                    
                } else {
                    currentIndex = available.indexOf(nextAvailable);
                    // The loop stops after a full circle through the series; without this check a
                    // fully used range with wrapping enabled would never end.
                    if (currentIndex == initialIndex) {
                        throw new NoMoreValuesException("All values used in number range: " + available.toString());                        
                    } else {
                        next = nextAvailable.from();
                    }
                }
            }
        }
    }

    /**
     * @return Number range available for allocation as string
     */
    public String toString() {
        return available.toString();
        
    }
    
}
