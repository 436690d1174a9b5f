/*
 * Static entry points that keep one InvocationStack per thread. Each push variant lazily builds
 * the calling thread's stack from the Manager's database, profile reference and symbols registry,
 * then records a begin event with an id, a type byte and an optional string. Each pop variant
 * records an end event with an optional string and an optional Throwable, and clears the stack
 * when it becomes empty, keeping it in the ThreadLocal for reuse. Every entry point catches all
 * Throwables and logs them, so failures never reach the caller.
 */
package com.gardedor.agent.in;

import com.gardedor.agent.control.Manager;
import com.gardedor.agent.instrument.InvocationStack;
import com.gardedor.agent.utils.FS2Logger;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

/**
 * Tracers provider.
 * 
 */
public class Tracer {
    /**
     * ASM type and slash-separated internal name of this class, e.g. com/gardedor/agent/in/Tracer;
     * the Method constants below give name and descriptor for each static entry point.
     */
    public static final Type TRACER_TYPE = Type.getType(Tracer.class);
    public static final String TRACER_CLASS = TRACER_TYPE.getInternalName();


    /**
     * Threads whose names start with this prefix never get a stack, so their pushes are dropped
     * and their pops return at the null check.
     */
    private static final String GARDEDOR_THREAD_NAME_PREFIX = "[FLP]";
    /**
     * The initial value is null, so a stack exists only after a first push on a thread that passed
     * the name check; the name is tested only at that moment.
     */
    private static final ThreadLocal<InvocationStack> callStack = new ThreadLocal<InvocationStack>(){
        @Override
        protected synchronized InvocationStack initialValue()
        {
            return null;
        }
    };

    /**
     * Descriptor letters use JVM notation: V is void, J is long and B is byte, giving
     * (JBLjava/lang/String;)V.
     */
    public static final Method TRACER_PUSH =  new Method("push", Type.getType("V"), new Type[]{Type.getType("J"), Type.getType("B"), Type.getType(String.class)});
    public static void push(long id, byte type, String s)
    {
        try
        {
            InvocationStack stack = callStack.get();
            if (null == stack)
            {
                String threadName = Thread.currentThread().getName();
                if (threadName.startsWith(GARDEDOR_THREAD_NAME_PREFIX)) // ignore thread
                {
                    return;
                }
                // The thread id is looked up by the current thread name once, and stays fixed for
                // the stack's lifetime even if the thread is later renamed.
                stack = new InvocationStack(Manager.getInstance().getDatabase(),
                    Manager.getInstance().profileHandler.getProfileRef(),
                    Manager.getSymbolsRegistry(),
                    Manager.getSymbolsRegistry().getThreadId(threadName));
                callStack.set(stack);
            }

            stack.onBegin(id, type, s);
        }
        catch (Throwable t)
        {
            FS2Logger.error(t);
        }
    }
    
    public static final Method TRACER_PUSHSIMPLE =  new Method("pushSimple", Type.getType("V"), new Type[]{Type.getType("J")});
    public static void pushSimple(long id){
        try
        {
            InvocationStack stack = callStack.get();
            if (null == stack)
            {
                String threadName = Thread.currentThread().getName();
                if (threadName.startsWith(GARDEDOR_THREAD_NAME_PREFIX)) // ignore thread
                {
                    return;
                }
                stack = new InvocationStack(Manager.getInstance().getDatabase(),
                    Manager.getInstance().profileHandler.getProfileRef(),
                    Manager.getSymbolsRegistry(),
                    Manager.getSymbolsRegistry().getThreadId(threadName));
                callStack.set(stack);
            }

            // Acts like push(id, type) with type 0 and no string.
            stack.onBegin(id, (byte) 0, null);
        }
        catch (Throwable t)
        {
            FS2Logger.error(t);
        }
    }

    public static final Method TRACER_POP =  new Method("pop", Type.getType("V"), new Type[]{});
    public static void pop()
    {
        try
        {
            InvocationStack stack = callStack.get();
            if (stack == null)
                return;
            // Reached when a thread pops more often than it pushed; it logs a warning instead of
            // calling onEnd.
            if (stack.isEmpty())
            {
                FS2Logger.warn("Stack is empty.");
            }
            else
            {
                stack.onEnd(null, null);
                if (stack.isEmpty())
                {
                    // Clearing when the outermost frame ends resets the stack for the thread's
                    // next top-level call.
                    stack.clearStack();
                }
            }
        }
        catch (Throwable t)
        {
            FS2Logger.error(t);
        }
    }

    /**
     * Same method name as TRACER_POP but taking a Throwable, which onEnd receives as its second
     * argument.
     */
    public static final Method TRACER_POP_EXC =  new Method("pop", Type.getType("V"), new Type[]{Type.getType(Throwable.class)});
    public static void pop(Throwable exc)
    {
        try
        {
            InvocationStack stack = callStack.get();
            if (stack == null)
                return;
            if (stack.isEmpty())
            {
                FS2Logger.warn("Stack is empty.");
            }
            else
            {
                stack.onEnd(null, exc);
                if (stack.isEmpty())
                {
                    stack.clearStack();
                }
            }
        }
        catch (Throwable t)
        {
            FS2Logger.error(t);
        }
    }

    /**
     * Two-argument overload whose begin events carry no string.
     */
    public static final Method TRACER_PUSH2 =  new Method("push", Type.getType("V"), new Type[]{Type.getType("J"), Type.getType("B")});
    public static void push(long id, byte type)
    {
        try
        {
            InvocationStack stack = callStack.get();
            if (null == stack)
            {
                String threadName = Thread.currentThread().getName();
                if (threadName.startsWith(GARDEDOR_THREAD_NAME_PREFIX)) // ignore thread
                {
                    return;
                }
                stack = new InvocationStack(Manager.getInstance().getDatabase(),
                    Manager.getInstance().profileHandler.getProfileRef(),
                    Manager.getSymbolsRegistry(),
                    Manager.getSymbolsRegistry().getThreadId(threadName));
                callStack.set(stack);
            }

            stack.onBegin(id, type, null);
        }
        catch (Throwable t)
        {
            FS2Logger.error(t);
        }
    }

    /**
     * Overload whose string is passed as the first argument to onEnd, with no Throwable.
     */
    public static final Method TRACER_POP2 =  new Method("pop", Type.getType("V"), new Type[]{Type.getType(String.class)});
    public static void pop(String s)
    {
        try
        {
            InvocationStack stack = callStack.get();
            if (stack == null)
                return;
            if (stack.isEmpty())
            {
                FS2Logger.warn("Stack is empty.");
            }
            else
            {
                stack.onEnd(s, null);
                if (stack.isEmpty())
                {
                    stack.clearStack();
                }
            }
        }
        catch (Throwable t)
        {
            FS2Logger.error(t);
        }
    }

}
