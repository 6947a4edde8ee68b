/*
 * Job life-cycle states. Their names are stored in saved job files.
 */
package com.BrasaLin.Job;

public enum JobStatus {
    Created, Working, SettingParameters, FinishedSuccess, FinishedFailure, FinishedHalted
}
