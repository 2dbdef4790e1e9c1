package com.melravo.trace.lambda.core;

/**
 * Tag names for Lambda monitoring data. All start with aws., function-level ones with aws.lambda.,
 * and per-invocation ones with aws.lambda.invocation.
 */
public interface LambdaTags {

    String REGION = "aws.region"; // AWS region the Lambda function is running in

    String ACCOUNT_NO = "aws.account_no"; // AWS account number the Lambda function is running in

    String LAMBDA_NAME = "aws.lambda.name"; // Lambda function name

    String LAMBDA_ARN = "aws.lambda.arn"; // Lambda function ARN

    String LAMBDA_LOG_GROUP_NAME = "aws.lambda.log_group_name"; // Lambda Log group name

    String LAMBDA_LOG_STREAM_NAME = "aws.lambda.log_stream_name"; // Lambda Log stream name

    String LAMBDA_MEMORY_LIMIT = "aws.lambda.memory_limit"; // Configured memory limit of the Lambda function

    String LAMBDA_MEMORY_USAGE = "aws.lambda.invocation.memory_usage"; // Memory usage of the current Lambda function execution

    String LAMBDA_INVOCATION_COLDSTART = "aws.lambda.invocation.coldstart"; // Indicator of whether the current Lambda invocation is coldstart

    String LAMBDA_INVOCATION_TIMEOUT = "aws.lambda.invocation.timeout"; // Indicator of whether the current invocation of the Lambda function timed out

    String LAMBDA_INVOCATION_TIMEOUT_STACK = "aws.lambda.invocation.timeout.stack"; // Thread stack of the timed out Lambda invocation

    String LAMBDA_INVOCATION_BILLED_COST = "aws.lambda.invocation.billed_cost"; // Billed cost of handling the current Lambda invocation request

    String LAMBDA_INVOCATION_REQUEST_ID = "aws.lambda.invocation.request_id"; // The AWS request ID of the current invocation

    String LAMBDA_INVOCATION_REQUEST = "aws.lambda.invocation.request"; // Raw event passed to the current Lambda function as input

    String LAMBDA_INVOCATION_RESPONSE = "aws.lambda.invocation.response"; // Raw response the current Lambda function produced as its output

    /**
     * The X-Ray trace and segment tags have no lambda segment, unlike the keys above.
     */
    String AWS_XRAY_TRACE_ID = "aws.xray.trace.id";

    String AWS_XRAY_SEGMENT_ID = "aws.xray.segment.id";

}
