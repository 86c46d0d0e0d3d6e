/*
 * Holds two in-memory registries: saga services keyed by bean name, and saga instance parameters
 * keyed by string. addSagaParameter stores a parameter under a random UUID key and returns that
 * key. putSagaInstanceParameterIfNecessary keeps whichever parameter was stored first under a
 * given key. getSagaInstance follows a key to its parameter, then follows the parameter's service
 * bean name to its service, and asks that service for the instance.
 */
package weldedor.saga.core.saga;

import weldedor.saga.core.saga.object.SagaObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SagaHandler {
    private Map<String, SagaService<? extends SagaObject>> sagaServiceMap = new HashMap<>();
    private Map<String, SagaInstanceParameter<? extends SagaObject>> sagaParameterMap = new HashMap<>();
    /**
     * Only stored and returned here; it defaults to false.
     */
    private boolean useSemanticLock = false;

    public void setUseSemanticLock(boolean useSemanticLock){
        this.useSemanticLock = useSemanticLock;
    }

    public boolean isUseSemanticLock(){
        return this.useSemanticLock;
    }

    public void addSagaService(String beanName, SagaService<?> beanObject){
        sagaServiceMap.put(beanName, beanObject);
    }

    public String addSagaParameter(SagaInstanceParameter<?> sagaParameter){
        String key = UUID.randomUUID().toString();
        sagaParameterMap.put(key, sagaParameter);
        return key;
    }

    public void removeSagaInstanceParameterIfExisted(String sagaKey){
        if (sagaParameterMap.containsKey(sagaKey)){
            sagaParameterMap.remove(sagaKey);
        }
    }

    /**
     * If the key already exists, the stored parameter is returned and the argument is ignored, so
     * callers should use the return value rather than their own argument.
     */
    public SagaInstanceParameter<?> putSagaInstanceParameterIfNecessary(String key, SagaInstanceParameter<?> sagaInstanceParameter){
        if (sagaParameterMap.containsKey(key)){
            return sagaParameterMap.get(key);
        }

        sagaParameterMap.put(key, sagaInstanceParameter);
        return sagaInstanceParameter;
    }

    /**
     * Unchecked cast; returns null for an unknown key.
     */
    public SagaInstanceParameter<SagaObject> getSagaInstanceParameter(String sagaInstanceParameterKey){
        return (SagaInstanceParameter<SagaObject>)sagaParameterMap.get(sagaInstanceParameterKey);
    }

    public SagaService<SagaObject> getSagaService(String beanName){
        return (SagaService<SagaObject>)sagaServiceMap.get(beanName);
    }

    /**
     * Returns null when either the parameter key or the parameter's service bean name is not
     * registered.
     */
    public SagaInstance<SagaObject> getSagaInstance(String sagaInstanceParameterKey){
        SagaInstanceParameter<SagaObject> parameter = (SagaInstanceParameter<SagaObject>)sagaParameterMap.get(sagaInstanceParameterKey);
        if (parameter != null){
            SagaService<SagaObject> sagaService = (SagaService<SagaObject>)sagaServiceMap.get(parameter.getServiceBeanName());
            if (sagaService != null){
                return sagaService.getSagaInstance();
            }
        }

        return null;
    }

}
