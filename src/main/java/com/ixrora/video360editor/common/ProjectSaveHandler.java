/*
 * Callback that receives progress and completion while a project is saved.
 */
package com.ixrora.video360editor.common;

public interface ProjectSaveHandler {

    void onProgressSavingProject(double percent);

    void onFinishSavingProject();

}
