package fm.icelink;

import fm.Log;

import java.util.ArrayList;

/**
 * The check list of a media stream (RFC 5245 section 5.7): its candidate pairs, highest priority
 * first, and its state. It fails once every pair has failed.
 */
class ICECheckList {
    /**
     * Kept in descending priority order. Guarded by its own monitor.
     */
    private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();
    /**
     * Volatile, so getState sees the latest value without taking the list lock.
     */
    private volatile ICECheckListState _state = ICECheckListState.Running;

    public ICECheckListState getState() { return _state; }
    public void setState(ICECheckListState value) { _state = value; }

    public ICECandidatePair[] getCandidatePairs() {
        synchronized (_candidatePairs) {
            // Returns a snapshot, so callers iterate without holding the lock.
            return _candidatePairs.toArray(new ICECandidatePair[0]);
        }
    }

    /**
     * Adds the pair in priority order unless an equal pair is already listed.
     */
    public void addCandidatePair(ICECandidatePair candidatePair) {
        synchronized (_candidatePairs) {
            // A pair equal to one already listed is dropped silently.
            if (_candidatePairs.contains(candidatePair)) {
                return;
            }
            int i = 0;
            // Skips every pair of equal or higher priority, so a new pair goes after its equals.
            // For example, priorities 9, 5, 5 plus a new 5 give 9, 5, 5, 5.
            while (i < _candidatePairs.size() && _candidatePairs.get(i).getPriority() >= candidatePair.getPriority()) {
                i++;
            }
            _candidatePairs.add(i, candidatePair);
        }
    }

    public ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair) {
        for (ICECandidatePair pair : getCandidatePairs()) {
            if (pair.equals(candidatePair)) {
                return pair;
            }
        }
        return null;
    }

    public ICECandidate findMatchingRemoteCandidate(String ipAddress, int port) {
        // Snapshot order is priority order, so the highest-priority match wins.
        for (ICECandidatePair pair : getCandidatePairs()) {
            if (pair.getRemoteCandidate().hasAddress(ipAddress, port)) {
                return pair.getRemoteCandidate();
            }
        }
        return null;
    }

    /**
     * Looks through all local candidates of the component, not only those in pairs, so that a
     * mapped address equal to a server-reflexive candidate is not learned again.
     */
    public ICECandidate findMatchingLocalCandidate(String ipAddress, int port) {
        ICECandidatePair[] pairs = getCandidatePairs();
        if (pairs.length > 0) {
            // Searches the component of the first pair. With no pairs there is nothing to search.
            for (ICECandidate candidate : pairs[0].getComponent().getCandidates()) {
                if (candidate.hasAddress(ipAddress, port)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Called when a pair fails: a running list whose pairs have all failed fails, and the agent
     * is told so that it can go down.
     */
    void candidatePairFailed(ICEAgent agent) {
        synchronized (_candidatePairs) {
            // Only a running list can fail; a Completed or already Failed list is left as it is.
            if (_state != ICECheckListState.Running) {
                return;
            }
            // Any pair that has not failed, even a Frozen or Waiting one, keeps the list running.
            // An empty list counts as all failed.
            for (ICECandidatePair pair : _candidatePairs) {
                if (pair.getState() != ICECandidatePairState.Failed) {
                    return;
                }
            }
            _state = ICECheckListState.Failed;
        }
        // Runs after the lock is released, so the agent never runs under the list lock. Its
        // exception is logged, not passed to the caller.
        try {
            agent.concludeProcessing();
        }
        catch (Exception ex) {
            Log.error("Could not conclude processing.", ex);
        }
    }
}
