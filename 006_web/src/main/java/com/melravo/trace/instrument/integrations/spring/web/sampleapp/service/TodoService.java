package com.melravo.trace.instrument.integrations.spring.web.sampleapp.service;

import com.melravo.trace.instrument.integrations.spring.web.sampleapp.model.Todo;

import java.util.List;

/**
 * The {@code TodoService} interface defines the operations available for managing todos.
 * It includes methods for finding, adding, updating, deleting, duplicating, and clearing completed todos.
 */
public interface TodoService {

    /**
     * Retrieves all todos.
     *
     * @return a list of Todo objects.
     */
    List<Todo> findTodos();

    /**
     * Retrieves a todo by its unique identifier.
     *
     * @param id the ID of the todo to retrieve.
     * @return the Todo object with the given ID.
     */
    Todo getTodo(Long id);

    /**
     * Adds a new todo.
     *
     * @param todo the Todo object to add.
     * @return the added Todo object.
     */
    Todo addTodo(Todo todo);

    /**
     * Updates an existing todo.
     *
     * @param id the ID of the todo to update.
     * @param todo the updated Todo object.
     * @return the updated Todo object.
     */
    Todo updateTodo(Long id, Todo todo);

    /**
     * Deletes a todo by its unique identifier.
     *
     * @param id the ID of the todo to delete.
     */
    void deleteTodo(Long id);

    /**
     * Duplicates a todo by its unique identifier.
     *
     * @param id the ID of the todo to duplicate.
     * @return the duplicated Todo object.
     */
    Todo duplicateTodo(Long id);

    /**
     * Clears all completed todos.
     */
    void clearCompletedTodo();

}
