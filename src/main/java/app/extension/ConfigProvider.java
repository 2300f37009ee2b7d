/*
 * Declares one accessor that supplies a model Config object to callers.
 */
package app.extension;

import model.Config;

public interface ConfigProvider {

    Config getConfig();
}
