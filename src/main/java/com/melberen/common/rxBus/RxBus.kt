/*
 * An RxJava event bus that routes payloads by an integer code. send wraps each payload in a
 * Message and pushes it into one shared subject. register scans a subscriber's declared methods
 * for the Subscribe annotation. For each annotated method it subscribes a stream filtered by the
 * annotation's tag and by the method's first parameter type, and delivers events on the scheduler
 * the annotation chooses. The disposables are grouped per subscriber in a map, which unRegister
 * removes and disposes; since a PublishSubject does not replay, only events sent after register
 * reach a handler.
 */
package com.melberen.common.rxBus

import android.annotation.SuppressLint
import com.melberen.common.annotation.Subscribe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.reflect.Method
import java.util.HashMap

/**
 * RxBus
 */

object RxBus {
    /**
     * toSerialized lets send be called from several threads without overlapping onNext calls on
     * the subject.
     */
    private val bus = PublishSubject.create<Any>().toSerialized()
    private val subscriptions = HashMap<Any, CompositeDisposable>()

    //声明复合容器
    private fun addSubscription(m : Method, subscriber : Any) {
        val parameters = m.parameterTypes
        // With no parameter, eventType stays Any, so every payload sent under the tag triggers the
        // method.
        var eventType: Class<*> = Any::class.java
        if (parameters.isNotEmpty()) {
            // A primitive parameter (a Kotlin Int) is matched by its boxed type, which the payload has.
            eventType = parameters[0].kotlin.javaObjectType
        }
        // The !! holds because register passes only methods already checked for the annotation.
        val annotation = m.getAnnotation(Subscribe::class.java) !!
        val disposable = tObservable(annotation.tag, eventType)
                .observeOn(getScheduler(annotation.thread))
                .subscribe(
                        Consumer {
                            // Handler exceptions are caught here because an exception escaping the
                            // consumer would end this method's subscription for good.
                            try {
                                if (parameters.isEmpty()) {
                                    m.invoke(subscriber)
                                } else {
                                    m.invoke(subscriber, it)
                                }
                            } catch (e : Exception) {
                                e.printStackTrace()
                            }
                        },
                        Consumer {
                            // A payload of another type is filtered out before it gets here, so
                            // this is reached only when the stream itself fails.
                            println("this object is not invoke")
                        }
                )
        val d : CompositeDisposable

        // Reusing the existing container keeps all of one subscriber's streams in one
        // CompositeDisposable, which unRegister disposes together.
        val subscription = subscriptions[subscriber]
        if (subscription != null) {
            d = subscription
        } else {
            d = CompositeDisposable()
        }
        d.add(disposable)
        subscriptions[subscriber] = d
    }

    /***
     * 根据 code 过滤消息
     * 回传过去的是 泛形
     * */
    private fun tObservable(code : Int, eventType : Class<*>) =
            bus.ofType(Message::class.java)
                    .filter { it.code == code }
                    .map { it.any }
                    .ofType(eventType)

    /***
     * 定义线程
     * */
    private fun getScheduler(threadMode: ThreadMode) : Scheduler {
        // Any ThreadMode value other than the four listed falls through to the Android main
        // thread.
        return when(threadMode) {
            ThreadMode.NEW_THREAD -> {
                Schedulers.newThread()
            }
            ThreadMode.IO -> {
                Schedulers.io()
            }
            ThreadMode.COMPUTATION -> {
                Schedulers.computation()
            }
            ThreadMode.TRAMPOLINE -> {
                Schedulers.trampoline()
            }
            else ->{
                AndroidSchedulers.mainThread()
            }
        }
    }

    fun send(code : Int,obj : Any) {
        // If no stream is subscribed at that moment, the message is simply lost.
        bus.onNext((Message(code,obj)))
    }

    @SuppressLint("CheckResult")
    fun register(subscriber : Any) {
        // The filter skips a subscriber that already has an entry, so a second register adds no
        // duplicate deliveries. A subscriber with no annotated methods never gets an entry and is
        // scanned again each time.
        Observable.just(subscriber)
                .filter { subscriptions[it] == null }
                .flatMap {
                    // declaredMethods covers only methods declared on the subscriber's own class,
                    // not inherited ones.
                    Observable.fromArray(*it.javaClass.declaredMethods)
                }.map {
                    // Making the method accessible lets private handlers be invoked.
                    it.isAccessible = true
                    it
                }.filter {
                    it.isAnnotationPresent(Subscribe::class.java)
                }.subscribe {
                    addSubscription(it,subscriber)   //实际装载数据的方法
                }
    }

    fun unRegister(subscriber : Any?) {
        if (subscriber == null) {
            return
        }
        // Removing the entry before disposing ends every stream of that subscriber and lets a
        // later register scan it again.
        val remove = subscriptions.remove(subscriber)
        remove?.dispose()

    }
}
