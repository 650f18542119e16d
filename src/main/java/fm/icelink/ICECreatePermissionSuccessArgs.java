package fm.icelink;

/**
 * Passed to the success callback of a CreatePermission.
 */
class ICECreatePermissionSuccessArgs extends ICECreatePermissionCompleteArgs {
}
