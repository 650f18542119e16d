package fm.icelink;

/**
 * Passed to a response's success callback.
 */
class ICESendResponseSuccessArgs extends ICESendResponseCompleteArgs {
}
