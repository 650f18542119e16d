/*
 * Holds a media stream's valid pairs in the order they were added, without duplicates, using the
 * list itself as the lock. Readers get an array snapshot, so iteration runs outside the lock.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * The valid list of a media stream (RFC 5245 section 7.1.3.2.2): pairs whose checks succeeded.
 */
class ICEValidList {
    private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();

    public ICECandidatePair[] getCandidatePairs() {
        synchronized (_candidatePairs) {
            return _candidatePairs.toArray(new ICECandidatePair[0]);
        }
    }

    public void addCandidatePair(ICECandidatePair candidatePair) {
        synchronized (_candidatePairs) {
            // contains relies on the pair's equals, so adding a pair that is already present
            // changes nothing.
            if (!_candidatePairs.contains(candidatePair)) {
                _candidatePairs.add(candidatePair);
            }
        }
    }

    public boolean getHasNominated() {
        // Iterates a snapshot, so pairs added during the loop are not seen. An empty list gives
        // false.
        for (ICECandidatePair candidatePair : getCandidatePairs()) {
            if (candidatePair.getNominated()) {
                return true;
            }
        }
        return false;
    }
}
