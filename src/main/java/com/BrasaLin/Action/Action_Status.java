package com.BrasaLin.Action;

/**
 * Statuses of actions that extend Action_Base.
 */
  public enum Action_Status
  {
    /**
     * Action_Thread.run sets Running, then Finished or Failed.
     */
    Pending, Running, Finished, Failed
  }
