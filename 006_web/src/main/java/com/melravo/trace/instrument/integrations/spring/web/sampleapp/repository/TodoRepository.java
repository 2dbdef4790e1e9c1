package com.melravo.trace.instrument.integrations.spring.web.sampleapp.repository;

import com.melravo.trace.instrument.integrations.spring.web.sampleapp.entity.TodoEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * A repository interface for performing CRUD operations and query methods on
 * {@link TodoEntity} entities. Extends {@link JpaRepository} which provides
 * generic methods for interacting with a relational database, such as save,
 * delete, findById, findAll, etc.
 */
public interface TodoRepository extends JpaRepository<TodoEntity, Long> {

    /**
     * Finds all completed todos.
     *
     * @return a list of TodoEntity that have been marked as completed.
     */
    List<TodoEntity> findByCompletedIsTrue();

}
