package com.melravo.trace.instrument.integrations.spring.web;

import com.melravo.trace.core.BaseTraceTest;
import com.melravo.trace.core.MelravoTracer;
import com.melravo.trace.core.TraceSupport;
import com.melravo.trace.core.scope.MelravoScope;
import com.melravo.trace.core.span.MelravoSpan;
import com.melravo.trace.core.span.MelravoSpanRecorder;
import com.melravo.trace.instrument.integrations.spring.web.sampleapp.TodoApplication;
import com.melravo.trace.instrument.integrations.spring.web.sampleapp.model.Todo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.zerodep.shaded.org.apache.hc.core5.net.URIBuilder;

import java.net.URI;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.hamcrest.core.IsNull;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.context.jdbc.SqlGroup;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, classes = TodoApplication.class)
@SqlGroup({
        @Sql("/sql/test-data/todo.sql"),
        @Sql(scripts = "/sql/clean.sql", executionPhase = Sql.ExecutionPhase.AFTER_TEST_METHOD)
}
)
@AutoConfigureMockMvc
public class SpringWebTraceTest extends BaseTraceTest {

    // Holds the port the embedded server chose at startup; createURLWithPort needs it to reach the
    // server, and the OPTIONS test needs it to predict the expected operation name.
    @LocalServerPort
    private int localPort;

    // Sends real HTTP requests to the running server; unlike a plain RestTemplate, it hands back
    // 4xx and 5xx responses as ResponseEntity values instead of throwing, which the failure tests
    // rely on to read the status code.
    @Autowired
    private TestRestTemplate testRestTemplate;

    // Spring's configured Jackson mapper, used only to decode MockMvc response bodies, which
    // arrive as raw strings rather than typed entities.
    @Autowired
    private ObjectMapper mapper;

    // Dispatches requests inside the application context without opening a socket; the MockMvc
    // tests use it in place of TestRestTemplate.
    @Autowired
    private MockMvc mockMvc;

    private String createURLWithPort(String path) {
        if (!path.startsWith("/")) path = "/" + path;
        return "http://localhost:" + localPort + path;
    }

    // Sets the JSON content type on every request, even bodiless GETs, then delegates to the
    // header-taking overload; use this form when the response type is a plain class.
    private <R> ResponseEntity<R> doRequest(final HttpMethod httpMethod, final String path, final String body, final Class<R> responseType) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        return doRequest(httpMethod, headers, path, body, responseType);
    }

    private <R> ResponseEntity<R> doRequest(final HttpMethod httpMethod, final String path, final String body, final ParameterizedTypeReference<R> parameterizedTypeReference) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        return doRequest(httpMethod, headers, path, body, parameterizedTypeReference);
    }

    // Wraps the body and headers in an HttpEntity and exchanges it with the absolute URL; a null
    // body sends no content, which is how the GET helpers call it.
    private <R> ResponseEntity<R> doRequest(final HttpMethod httpMethod, final HttpHeaders headers, final String path, final String body, final Class<R> responseType) {
        HttpEntity<String> requestEntity = new HttpEntity<>(body, headers);

        return testRestTemplate.exchange(
                createURLWithPort(path),
                httpMethod, requestEntity, responseType);
    }

    // Mirror of the Class overload for generic response types; both overloads must keep building
    // the URL the same way, or the http.url and http.path tag assertions would diverge between
    // tests.
    private <R> ResponseEntity<R> doRequest(final HttpMethod httpMethod, final HttpHeaders headers, final String path, final String body, final ParameterizedTypeReference<R> responseType) {
        HttpEntity<String> requestEntity = new HttpEntity<>(body, headers);

        return testRestTemplate.exchange(
                createURLWithPort(path),
                httpMethod, requestEntity, responseType);
    }

    // GET helpers pass a null body; every test request is built through these helpers, except the
    // OPTIONS test, which calls doRequest directly because there is no OPTIONS helper.
    private <R> ResponseEntity<R> get(final String path, final Class<R> responseType) {
        return doRequest(HttpMethod.GET, path, null, responseType);
    }

    private <R> ResponseEntity<R> get(final String path, final ParameterizedTypeReference<R> parameterizedTypeReference) {
        return doRequest(HttpMethod.GET, path, null, parameterizedTypeReference);
    }

    // The POST, PUT, PATCH and DELETE helpers forward their body unchanged; PATCH has only the
    // Class-typed form.
    private <R> ResponseEntity<R> post(final String path, final String body, final Class<R> responseType) {
        return doRequest(HttpMethod.POST, path, body, responseType);
    }

    private <R> ResponseEntity<R> post(final String path, final String body, final ParameterizedTypeReference<R> parameterizedTypeReference) {
        return doRequest(HttpMethod.POST, path, body, parameterizedTypeReference);
    }

    private <R> ResponseEntity<R> put(final String path, final String body, final Class<R> responseType) {
        return doRequest(HttpMethod.PUT, path, body, responseType);
    }

    private <R> ResponseEntity<R> put(final String path, final String body, final ParameterizedTypeReference<R> parameterizedTypeReference) {
        return doRequest(HttpMethod.PUT, path, body, parameterizedTypeReference);
    }

    private <R> ResponseEntity<R> patch(final String path, final String body, final Class<R> responseType) {
        return doRequest(HttpMethod.PATCH, path, body, responseType);
    }

    private <R> ResponseEntity<R> delete(final String path, final String body, final Class<R> responseType) {
        return doRequest(HttpMethod.DELETE, path, body, responseType);
    }

    private <R> ResponseEntity<R> delete(final String path, final String body, final ParameterizedTypeReference<R> parameterizedTypeReference) {
        return doRequest(HttpMethod.DELETE, path, body, parameterizedTypeReference);
    }

    @Test
    public void successfulSpringHttpRequestsShouldBeTraced_withRestTemplate() throws Exception {
        // The tracer is fetched statically rather than injected, so the test and the instrumented
        // application record into the same tracer and the same span recorder.
        final MelravoTracer tracer = TraceSupport.getTracer();
        final MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        // Makes the test span active before the request is sent, so spans started while handling
        // the request join its trace, as the trace id assertions below require.
        final MelravoScope testScope = tracer.buildSpan("springHttpRequestsShouldBeTraced")
                .startActive(true);

        // The request is bracketed by wall-clock readings taken inside the active scope; every
        // span timestamp checked below must lie within start..finish.
        final long start, finish;
        final ResponseEntity<List<Todo>> response;

        try {
            final URI uri = new URIBuilder("/todos").build();
            start = System.currentTimeMillis();
            response = get(uri.toString(), new ParameterizedTypeReference<List<Todo>>() { });
            finish = System.currentTimeMillis();
        } finally {
            // Closing in finally ends the scope even if the request throws, so a failing request
            // cannot leave the test span active for later tests.
            testScope.close();
        }

        Assertions.assertThat(response).isNotNull();
        Assertions.assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);

        final List<Todo> actual = response.getBody();
        // containsExactly checks order as well as content, so the endpoint must return the seeded
        // rows in id order 1, 2, 3 with these titles and completion flags.
        Assertions.assertThat(actual).extracting(Todo::getId, Todo::getTitle, Todo::isCompleted)
                .containsExactly(
                        Assertions.tuple(1L, "Test-1", true),
                        Assertions.tuple(2L, "Test-2", false),
                        Assertions.tuple(3L, "Test-3", true)
                ).hasSize(3);

        // The recorder is read only after the scope is closed; exactly three spans must be
        // present.
        final Collection<MelravoSpan> spans = spanRecorder.get();
        Assert.assertThat(spans, IsNull.notNullValue());
        Assert.assertThat(spans.size(), Is.is(3));

        List<MelravoSpan> spanList = spans.stream().collect(Collectors.toList());
        // The recorder's collection order is not relied on; sorting by span order gives fixed
        // positions, and index 0 is never inspected here.
        spanList.sort(Comparator.comparingLong(MelravoSpan::getSpanOrder));

        // RestTemplate's span
        final MelravoSpan restTemplateSpan = spanList.get(1);
        Assert.assertThat(restTemplateSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(restTemplateSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(restTemplateSpan.getOperationName(), Is.is("/todos"));

        // The outgoing-call span must carry both the trace id and the transaction id of the test
        // span, placing it in the test's own transaction.
        Assert.assertThat(restTemplateSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(restTemplateSpan.getTransactionId(), Is.is(testScope.span().getTransactionId()));

        // Each timestamp is checked to be non-zero and inside the measured window; for example,
        // with start 1000 and finish 1012, the span must start at or after 1000, finish at or
        // before 1012, and last at most 12.
        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(restTemplateSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(restTemplateSpan.getTag("http.host"), Is.is("localhost"));
        Assert.assertThat(restTemplateSpan.getTag("http.url"), Is.is("localhost/todos"));
        Assert.assertThat(restTemplateSpan.getTag("http.path"), Is.is("/todos"));
        // On this span, an absent query string is recorded as an empty string; the server-side
        // span below leaves the same tag null instead.
        Assert.assertThat(restTemplateSpan.getTag("http.query_params"), Is.is(""));
        Assert.assertThat(restTemplateSpan.getTag("http.method"), Is.is("GET"));
        // The status tag is compared with the Integer 200, so the tag must be stored as a number,
        // not as the string "200".
        Assert.assertThat(restTemplateSpan.getTag("http.status_code"), Is.is(200));
        Assert.assertThat(restTemplateSpan.getTag("operation.type"), Is.is("GET"));

        // Spring's HTTP Request span
        final MelravoSpan springWebSpan = spanList.get(2);
        Assert.assertThat(springWebSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(springWebSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(springWebSpan.getOperationName(), Is.is("/todos"));

        Assert.assertThat(springWebSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        // The server span shares the trace id but must carry a different transaction id from the
        // test span, unlike the span at index 1.
        Assert.assertThat(springWebSpan.getTransactionId(), Matchers.not(testScope.span().getTransactionId()));

        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(springWebSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        // The server span records no http.host, http.url or operation.type tags here, and its
        // query params tag must be null rather than empty.
        Assert.assertThat(springWebSpan.getTag("http.path"), Is.is("/todos"));
        Assert.assertNull(springWebSpan.getTag("http.query_params"));
        Assert.assertThat(springWebSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(springWebSpan.getTag("http.status_code"), Is.is(200));
    }

    @Test
    public void failedSpringHttpRequestsShouldBeTraced_whenErrorIsResolved_withRestTemplate() throws Exception {
        final MelravoTracer tracer = TraceSupport.getTracer();
        final MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        final MelravoScope testScope = tracer.buildSpan("springHttpRequestsShouldBeTraced")
                .startActive(true);

        final long start, finish;
        final ResponseEntity<Object> response;

        try {
            final URI uri = new URIBuilder("/todos/-1").build();
            start = System.currentTimeMillis();
            // Object.class is used because the error body's shape is not asserted; only the status
            // code matters.
            response = get(uri.toString(), Object.class);
            finish = System.currentTimeMillis();
        } finally {
            testScope.close();
        }

        Assertions.assertThat(response).isNotNull();
        Assertions.assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        final Collection<MelravoSpan> spans = spanRecorder.get();
        Assert.assertThat(spans, IsNull.notNullValue());
        Assert.assertThat(spans.size(), Is.is(3));

        List<MelravoSpan> spanList = spans.stream().collect(Collectors.toList());
        spanList.sort(Comparator.comparingLong(MelravoSpan::getSpanOrder));

        // RestTemplate's span
        final MelravoSpan restTemplateSpan = spanList.get(1);
        Assert.assertThat(restTemplateSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(restTemplateSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(restTemplateSpan.getOperationName(), Is.is("/todos/{id}"));

        Assert.assertThat(restTemplateSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(restTemplateSpan.getTransactionId(), Is.is(testScope.span().getTransactionId()));

        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(restTemplateSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(restTemplateSpan.getTag("http.host"), Is.is("localhost"));
        Assert.assertThat(restTemplateSpan.getTag("http.url"), Is.is("localhost/todos/-1"));
        Assert.assertThat(restTemplateSpan.getTag("http.path"), Is.is("/todos/-1"));
        Assert.assertThat(restTemplateSpan.getTag("http.query_params"), Is.is(""));
        Assert.assertThat(restTemplateSpan.getTag("http.method"), Is.is("GET"));
        // The outgoing-call span records the 400 the server returned, so instrumentation must tag
        // error statuses and not only successful ones.
        Assert.assertThat(restTemplateSpan.getTag("http.status_code"), Is.is(400));
        Assert.assertThat(restTemplateSpan.getTag("operation.type"), Is.is("GET"));

        // Spring's HTTP Request span
        final MelravoSpan springWebSpan = spanList.get(2);
        Assert.assertThat(springWebSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(springWebSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(springWebSpan.getOperationName(), Is.is("/todos/{id}"));

        Assert.assertThat(springWebSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(springWebSpan.getTransactionId(), Matchers.not(testScope.span().getTransactionId()));

        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(springWebSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        // The server span also keeps the concrete path in http.path while using the pattern as
        // operation name.
        Assert.assertThat(springWebSpan.getTag("http.path"), Is.is("/todos/-1"));
        Assert.assertNull(springWebSpan.getTag("http.query_params"));
        Assert.assertThat(springWebSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(springWebSpan.getTag("http.status_code"), Is.is(400));
    }

    @Test
    public void failedSpringHttpRequestsShouldBeTraced_whenErrorIsNotResolved_withRestTemplate() throws Exception {
        final MelravoTracer tracer = TraceSupport.getTracer();
        final MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        final MelravoScope testScope = tracer.buildSpan("springHttpRequestsShouldBeTraced")
                .startActive(true);

        final long start, finish;
        final ResponseEntity<Object> response;

        try {
            // Id 0 takes a different path through the application than -1: the expected status
            // here is 500, not 400.
            final URI uri = new URIBuilder("/todos/0").build();
            start = System.currentTimeMillis();
            response = get(uri.toString(), Object.class);
            finish = System.currentTimeMillis();
        } finally {
            testScope.close();
        }

        Assertions.assertThat(response).isNotNull();
        // TestRestTemplate returns the 500 as a response instead of throwing, so the code after
        // the request still runs and finish is always assigned.
        Assertions.assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        final Collection<MelravoSpan> spans = spanRecorder.get();
        Assert.assertThat(spans, IsNull.notNullValue());
        Assert.assertThat(spans.size(), Is.is(3));

        List<MelravoSpan> spanList = spans.stream().collect(Collectors.toList());
        spanList.sort(Comparator.comparingLong(MelravoSpan::getSpanOrder));

        // RestTemplate's span
        final MelravoSpan restTemplateSpan = spanList.get(1);
        Assert.assertThat(restTemplateSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(restTemplateSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(restTemplateSpan.getOperationName(), Is.is("/todos/{id}"));

        Assert.assertThat(restTemplateSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(restTemplateSpan.getTransactionId(), Is.is(testScope.span().getTransactionId()));

        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(restTemplateSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(restTemplateSpan.getTag("http.host"), Is.is("localhost"));
        Assert.assertThat(restTemplateSpan.getTag("http.url"), Is.is("localhost/todos/0"));
        Assert.assertThat(restTemplateSpan.getTag("http.path"), Is.is("/todos/0"));
        Assert.assertThat(restTemplateSpan.getTag("http.query_params"), Is.is(""));
        Assert.assertThat(restTemplateSpan.getTag("http.method"), Is.is("GET"));
        // Both spans must record 500 as a number; a change in how server errors are reported would
        // show up in these two status assertions.
        Assert.assertThat(restTemplateSpan.getTag("http.status_code"), Is.is(500));
        Assert.assertThat(restTemplateSpan.getTag("operation.type"), Is.is("GET"));

        // Spring's HTTP Request span
        final MelravoSpan springWebSpan = spanList.get(2);
        Assert.assertThat(springWebSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(springWebSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(springWebSpan.getOperationName(), Is.is("/todos/{id}"));

        Assert.assertThat(springWebSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(springWebSpan.getTransactionId(), Matchers.not(testScope.span().getTransactionId()));

        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(springWebSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(springWebSpan.getTag("http.path"), Is.is("/todos/0"));
        Assert.assertNull(springWebSpan.getTag("http.query_params"));
        Assert.assertThat(springWebSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(springWebSpan.getTag("http.status_code"), Is.is(500));
    }

    @Test
    public void successfulSpringHttpRequestsShouldBeTraced_withMockMVC() throws Exception {
        final MelravoTracer tracer = TraceSupport.getTracer();
        final MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        final MelravoScope testScope = tracer.buildSpan("springHttpRequestsShouldBeTraced")
                .startActive(true);

        final long start, finish;
        final MockHttpServletResponse response;

        try {
            start = System.currentTimeMillis();
            // andReturn gives the completed exchange; the request has been fully handled before
            // finish is read.
            final ResultActions resultActions = mockMvc.perform(MockMvcRequestBuilders.get("/todos"));
            response = resultActions.andReturn().getResponse();
            finish = System.currentTimeMillis();
        } finally {
            testScope.close();
        }

        Assertions.assertThat(response).isNotNull();
        // MockHttpServletResponse exposes the status as an int, so it is compared with
        // HttpStatus.OK.value() rather than the enum.
        Assertions.assertThat(response.getStatus()).isEqualTo(HttpStatus.OK.value());

        final List<Todo> actual = mapper.readValue(response.getContentAsString(), new TypeReference<List<Todo>>() {});
        Assertions.assertThat(actual).extracting(Todo::getId, Todo::getTitle, Todo::isCompleted)
                .containsExactly(
                        Assertions.tuple(1L, "Test-1", true),
                        Assertions.tuple(2L, "Test-2", false),
                        Assertions.tuple(3L, "Test-3", true)
                ).hasSize(3);

        final Collection<MelravoSpan> spans = spanRecorder.get();
        Assert.assertThat(spans, IsNull.notNullValue());
        Assert.assertThat(spans.size(), Is.is(3));

        List<MelravoSpan> spanList = spans.stream().collect(Collectors.toList());
        spanList.sort(Comparator.comparingLong(MelravoSpan::getSpanOrder));

        // RestTemplate's span
        final MelravoSpan restTemplateSpan = spanList.get(1);
        Assert.assertThat(restTemplateSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(restTemplateSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(restTemplateSpan.getOperationName(), Is.is("/todos"));

        Assert.assertThat(restTemplateSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(restTemplateSpan.getTransactionId(), Is.is(testScope.span().getTransactionId()));

        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(restTemplateSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(restTemplateSpan.getTag("http.host"), Is.is("localhost"));
        Assert.assertThat(restTemplateSpan.getTag("http.url"), Is.is("localhost/todos"));
        Assert.assertThat(restTemplateSpan.getTag("http.path"), Is.is("/todos"));
        Assert.assertThat(restTemplateSpan.getTag("http.query_params"), Is.is(""));
        Assert.assertThat(restTemplateSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(restTemplateSpan.getTag("http.status_code"), Is.is(200));
        Assert.assertThat(restTemplateSpan.getTag("operation.type"), Is.is("GET"));

        // Spring's HTTP Request span
        final MelravoSpan springWebSpan = spanList.get(2);
        Assert.assertThat(springWebSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(springWebSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(springWebSpan.getOperationName(), Is.is("/todos"));

        Assert.assertThat(springWebSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        // Here too the server span must share the trace id but carry a different transaction id
        // from the test span.
        Assert.assertThat(springWebSpan.getTransactionId(), Matchers.not(testScope.span().getTransactionId()));

        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(springWebSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(springWebSpan.getTag("http.path"), Is.is("/todos"));
        Assert.assertNull(springWebSpan.getTag("http.query_params"));
        Assert.assertThat(springWebSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(springWebSpan.getTag("http.status_code"), Is.is(200));

    }

    @Test
    public void failedSpringHttpRequestsShouldBeTraced_whenErrorIsResolved_withMockMVC() throws Exception {
        final MelravoTracer tracer = TraceSupport.getTracer();
        final MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        final MelravoScope testScope = tracer.buildSpan("springHttpRequestsShouldBeTraced")
                .startActive(true);

        final long start, finish;
        final MockHttpServletResponse response;

        try {
            start = System.currentTimeMillis();
            final ResultActions resultActions = mockMvc.perform(MockMvcRequestBuilders.get("/todos/-1"));
            response = resultActions.andReturn().getResponse();
            finish = System.currentTimeMillis();
        } finally {
            testScope.close();
        }

        Assertions.assertThat(response).isNotNull();
        // A 400 through MockMvc shows up only as the response status; perform does not throw for
        // error statuses.
        Assertions.assertThat(response.getStatus()).isEqualTo(HttpStatus.BAD_REQUEST.value());

        final Collection<MelravoSpan> spans = spanRecorder.get();
        Assert.assertThat(spans, IsNull.notNullValue());
        Assert.assertThat(spans.size(), Is.is(3));

        List<MelravoSpan> spanList = spans.stream().collect(Collectors.toList());
        spanList.sort(Comparator.comparingLong(MelravoSpan::getSpanOrder));

        // RestTemplate's span
        final MelravoSpan restTemplateSpan = spanList.get(1);
        Assert.assertThat(restTemplateSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(restTemplateSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(restTemplateSpan.getOperationName(), Is.is("/todos/{id}"));

        Assert.assertThat(restTemplateSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(restTemplateSpan.getTransactionId(), Is.is(testScope.span().getTransactionId()));

        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(restTemplateSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(restTemplateSpan.getTag("http.host"), Is.is("localhost"));
        Assert.assertThat(restTemplateSpan.getTag("http.url"), Is.is("localhost/todos/-1"));
        Assert.assertThat(restTemplateSpan.getTag("http.path"), Is.is("/todos/-1"));
        Assert.assertThat(restTemplateSpan.getTag("http.query_params"), Is.is(""));
        Assert.assertThat(restTemplateSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(restTemplateSpan.getTag("http.status_code"), Is.is(400));
        Assert.assertThat(restTemplateSpan.getTag("operation.type"), Is.is("GET"));

        // Spring's HTTP Request span
        final MelravoSpan springWebSpan = spanList.get(2);
        Assert.assertThat(springWebSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(springWebSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(springWebSpan.getOperationName(), Is.is("/todos/{id}"));

        Assert.assertThat(springWebSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(springWebSpan.getTransactionId(), Matchers.not(testScope.span().getTransactionId()));

        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(springWebSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(springWebSpan.getTag("http.path"), Is.is("/todos/-1"));
        Assert.assertNull(springWebSpan.getTag("http.query_params"));
        Assert.assertThat(springWebSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(springWebSpan.getTag("http.status_code"), Is.is(400));
    }

    @Test
    public void pathPatternShouldBeAbleToUsedAsResourceName() throws Exception {
        final MelravoTracer tracer = TraceSupport.getTracer();
        final MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        final MelravoScope testScope = tracer.buildSpan("springHttpRequestsShouldBeTraced")
                .startActive(true);

        final long start, finish;
        final ResponseEntity<Todo> response;

        try {
            final URI uri = new URIBuilder("/todos/1").build();
            start = System.currentTimeMillis();
            response = get(uri.toString(), new ParameterizedTypeReference<Todo>() { });
            finish = System.currentTimeMillis();
        } finally {
            testScope.close();
        }

        Assertions.assertThat(response).isNotNull();
        Assertions.assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);

        final Todo actual = response.getBody();
        // The body must match the first seeded row: id 1, title "Test-1", completed true.
        Assert.assertThat(actual.getId(), Is.is(1L));
        Assert.assertThat(actual.getTitle(), Is.is("Test-1"));
        Assert.assertThat(actual.isCompleted(), Is.is(true));

        final Collection<MelravoSpan> spans = spanRecorder.get();
        Assert.assertThat(spans, IsNull.notNullValue());
        Assert.assertThat(spans.size(), Is.is(3));

        List<MelravoSpan> spanList = spans.stream().collect(Collectors.toList());
        spanList.sort(Comparator.comparingLong(MelravoSpan::getSpanOrder));

        // RestTemplate's span
        final MelravoSpan restTemplateSpan = spanList.get(1);
        Assert.assertThat(restTemplateSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(restTemplateSpan.getClassName(), Is.is("HTTP"));
        // Both spans use the pattern here, in the success case as well as the error cases above.
        Assert.assertThat(restTemplateSpan.getOperationName(), Is.is("/todos/{id}"));

        Assert.assertThat(restTemplateSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(restTemplateSpan.getTransactionId(), Is.is(testScope.span().getTransactionId()));

        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(restTemplateSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(restTemplateSpan.getTag("http.host"), Is.is("localhost"));
        Assert.assertThat(restTemplateSpan.getTag("http.url"), Is.is("localhost/todos/1"));
        Assert.assertThat(restTemplateSpan.getTag("http.path"), Is.is("/todos/1"));
        Assert.assertThat(restTemplateSpan.getTag("http.query_params"), Is.is(""));
        Assert.assertThat(restTemplateSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(restTemplateSpan.getTag("http.status_code"), Is.is(200));
        Assert.assertThat(restTemplateSpan.getTag("operation.type"), Is.is("GET"));

        // Spring's HTTP Request span
        final MelravoSpan springWebSpan = spanList.get(2);
        Assert.assertThat(springWebSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(springWebSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(springWebSpan.getOperationName(), Is.is("/todos/{id}"));

        Assert.assertThat(springWebSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(springWebSpan.getTransactionId(), Matchers.not(testScope.span().getTransactionId()));

        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(springWebSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(springWebSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        // http.path is the concrete request path; only the operation name carries the pattern.
        Assert.assertThat(springWebSpan.getTag("http.path"), Is.is("/todos/1"));
        Assert.assertNull(springWebSpan.getTag("http.query_params"));
        Assert.assertThat(springWebSpan.getTag("http.method"), Is.is("GET"));
        Assert.assertThat(springWebSpan.getTag("http.status_code"), Is.is(200));
    }

    @Test
    public void optionsRequestsShouldBeAbleToIgnored() throws Exception {
        final MelravoTracer tracer = TraceSupport.getTracer();
        final MelravoSpanRecorder spanRecorder = tracer.spanRecorder();

        final MelravoScope testScope = tracer.buildSpan("optionsRequestsShouldBeAbleToIgnored")
                .startActive(true);

        final long start, finish;
        final ResponseEntity<Todo> response;

        try {
            final URI uri = new URIBuilder("/todos/1").build();
            start = System.currentTimeMillis();
            // There is no OPTIONS helper, so doRequest is called directly with a null body.
            response = doRequest(HttpMethod.OPTIONS, uri.toString(), null, new ParameterizedTypeReference<Todo>() { });
            finish = System.currentTimeMillis();
        } finally {
            testScope.close();
        }

        Assertions.assertThat(response).isNotNull();
        Assertions.assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);

        final Todo actual = response.getBody();
        Assertions.assertThat(actual).isNull();

        final Collection<MelravoSpan> spans = spanRecorder.get();
        Assert.assertThat(spans, IsNull.notNullValue());
        // Two spans instead of three; index 1 is the last span, so only it is checked.
        Assert.assertThat(spans.size(), Is.is(2));

        List<MelravoSpan> spanList = spans.stream().collect(Collectors.toList());
        spanList.sort(Comparator.comparingLong(MelravoSpan::getSpanOrder));

        // RestTemplate's span
        final MelravoSpan restTemplateSpan = spanList.get(1);
        Assert.assertThat(restTemplateSpan.getDomainName(), Is.is("API"));
        Assert.assertThat(restTemplateSpan.getClassName(), Is.is("HTTP"));
        Assert.assertThat(restTemplateSpan.getOperationName(), Is.is("localhost:" + localPort + "/todos/1"));

        Assert.assertThat(restTemplateSpan.getTraceId(), Is.is(testScope.span().getTraceId()));
        Assert.assertThat(restTemplateSpan.getTransactionId(), Is.is(testScope.span().getTransactionId()));

        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getStartTimestamp(), Matchers.greaterThanOrEqualTo(start));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.greaterThan(0L));
        Assert.assertThat(restTemplateSpan.getFinishTimestamp(), Matchers.lessThanOrEqualTo(finish));
        Assert.assertThat(restTemplateSpan.getDuration(), Matchers.lessThanOrEqualTo(finish - start));

        Assert.assertThat(restTemplateSpan.getTag("http.host"), Is.is("localhost"));
        // Even here, http.url omits the port, while the operation name above includes it.
        Assert.assertThat(restTemplateSpan.getTag("http.url"), Is.is("localhost/todos/1"));
        Assert.assertThat(restTemplateSpan.getTag("http.path"), Is.is("/todos/1"));
        Assert.assertThat(restTemplateSpan.getTag("http.query_params"), Is.is(""));
        // Both the method tag and operation.type carry "OPTIONS", matching the GET tests where
        // both carry "GET".
        Assert.assertThat(restTemplateSpan.getTag("http.method"), Is.is("OPTIONS"));
        Assert.assertThat(restTemplateSpan.getTag("http.status_code"), Is.is(200));
        Assert.assertThat(restTemplateSpan.getTag("operation.type"), Is.is("OPTIONS"));
    }
}
