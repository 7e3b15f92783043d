/*
 * Handler type that declares no methods of its own.
 */
package com.ixrora.video360editor.common.handlers;

public interface ProjectSaveHandler {

}
