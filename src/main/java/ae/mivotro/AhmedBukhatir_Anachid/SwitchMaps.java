/*
 * Holds lookup tables that map the ordinal of each constant of four player enums to a case number
 * starting at 1, for use in switch statements over those enums. Each table is sized from the
 * enum's values(), so every ordinal has a slot. Slots for constants not listed here hold 0.
 */
package ae.mivotro.AhmedBukhatir_Anachid;

final class SwitchMaps {

  // Ordinal lookup tables for switches over the player enums
  static final int[] $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$ShuffleMode = new
  int[ShuffleMode.values().length];
  static final int[] $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistStatus;
  static final int[] $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState;
  static final int[] $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode;

  static {
    // Each assignment sits in its own try, so a constant absent at run time, which throws
    // NoSuchFieldError, leaves only its own slot at 0 while the rest of the table is still filled.
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$ShuffleMode[ShuffleMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$ShuffleMode[ShuffleMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    // Example: if ERROR_LOADING had ordinal 4, slot 4 of this table would hold 2, and a switch
    // reading the table would take the case numbered 2.
    $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistStatus = new int[PlaylistStatus.values().length];
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    // Preparing, Stopped, Playing and Paused map to 1 through 4; any other constant the enum may
    // have reads 0.
    $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState = new int[PlayerState.values().length];
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState[PlayerState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState[PlayerState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
  }

}
