package fm.icelink;

import static org.junit.Assert.*;

import fm.EmptyAction;
import fm.SingleAction;

import org.junit.Test;

// BaseLink's create/accept lifecycle through a link whose work finishes at once and whose remote
// candidates are refused. Link itself is past its evaluation period, and BaseLink's events are
// raised for a Link, so the test reads the local offer/answer that create stamps and raises.
public class BaseLinkTest
{
    static class RefusingLink extends BaseLink
    {
        void initializeInternal(SingleAction<Link> onCompleted) { onCompleted.invoke(null); }
        void acceptInternal(AcceptArgs e, EmptyAction onSuccess, SingleAction<Exception> onFailure) { onSuccess.invoke(); }
        /**
         * create hands back an empty OfferAnswer, so any tie breaker checked later was stamped by
         * BaseLink.
         */
        void createInternal(CreateArgs e, boolean controlling, SingleAction<OfferAnswer> onSuccess, SingleAction<Exception> onFailure) { onSuccess.invoke(new OfferAnswer()); }
        void addRemoteCandidateInternal(Candidate candidate) throws Exception { throw new Exception("Refused."); }
        void closeInternal(CloseArgs closeArgs, SingleAction<Exception> onComplete) { onComplete.invoke(null); }
    }

    @Test
    public void createAfterAcceptSucceedsWhenAnEarlyCandidateFails() throws Exception
    {
        RefusingLink link = new RefusingLink();
        link.initialize(new String[0], new Stream[0], null);
        // The candidate comes before accept, and addRemoteCandidateInternal throws for it. The
        // test requires that this failure not block the createAnswer that follows.
        link.addRemoteCandidate(new Candidate());
        link.accept(new AcceptArgs(new OfferAnswer()));
        link.createAnswer(new CreateArgs());
        // The answer must carry the link's own tie breaker.
        assertEquals(link.getTieBreaker(), link.getLocalOfferAnswer().getTieBreaker());
        assertTrue(link.getHasCreated());
    }
}
