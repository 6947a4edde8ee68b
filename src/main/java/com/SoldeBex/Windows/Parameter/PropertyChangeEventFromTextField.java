/*
 * Carries a property change that also records three flags: whether it came from a carriage return,
 * whether the parameter is an activation parameter, and whether it is activated.
 */
package com.SoldeBex.Windows.Parameter;

import java.beans.PropertyChangeEvent;

public class PropertyChangeEventFromTextField extends PropertyChangeEvent {

        boolean         _bIsCarriageReturn;
        boolean         _bIsActivated = false;
        boolean         _bIsActivationParameter = false;

        public PropertyChangeEventFromTextField(Object source, String propertyName, Object oldValue, Object newValue, boolean bCarriageReturn, boolean bIsActivationParameter, boolean bIsActivated)
        {
                super(source, propertyName, oldValue, newValue);
                // Only the carriage-return and activated flags have getters.
                _bIsCarriageReturn = bCarriageReturn;

                 _bIsActivationParameter = bIsActivationParameter;
                _bIsActivated = bIsActivated;
        }

        public boolean getIsCarriageReturn()
        {
                return _bIsCarriageReturn;
        }

        public boolean getIsActivated()
            {
                    return _bIsActivated;
            }

}
