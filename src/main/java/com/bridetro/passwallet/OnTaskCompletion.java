package com.bridetro.passwallet;

/**
 * Callback for background tasks that report a status and a status message
 * when they complete.
 */
public interface OnTaskCompletion 
{
  void onTaskCompleted(String status, String statusMsg);
}
