package com.SoldeBex.Plugins;

/**
 * Detail: Configuration service used by a plugin for the import
 */
public interface IPluginConfigService 
{

    //Detail: start the config service
    boolean start();
    /**
     * Detail: stop the config service
     * @return (boolean) 
     */
    boolean stop();

    /**
     * Detail: used to check the config
     * @return (boolean) returns true if OK to move on.
     */
    boolean checkConfig();

    /**
     * Detail: reset the config  
     * @return (boolean) returns true if OK to move on.
     */
    boolean reset();

    /**
     * Detail: Activate plugin flow
     * @return (boolean) returns true if OK to move on.
     */
    boolean run();
}
