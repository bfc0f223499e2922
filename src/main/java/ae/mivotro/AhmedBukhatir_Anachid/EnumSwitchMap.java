package ae.mivotro.AhmedBukhatir_Anachid;

final class EnumSwitchMap
{
  static final int[] $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayOrder = new int[PlayOrder.values().length];
  static final int[] $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistError;
  static final int[] $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState;
  static final int[] $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode;

  static
  {
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistError = new int[PlaylistError.values().length];
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistError[PlaylistError.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistError[PlaylistError.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlaylistError[PlaylistError.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState = new int[PlayerState.values().length];
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState[PlayerState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$PlayerState[PlayerState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
    $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode = new int[RepeatMode.values().length];
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$ae$mivotro$AhmedBukhatir_Anachid$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
